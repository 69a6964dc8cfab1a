/*
 * Carries the bounds and filters of one map or order call as a serializable SELECTION object.
 * setRange sorts the two corners into min and max per axis, which getArea relies on for a
 * non-negative result; the other fields are stored and returned as given. writeTo and readFrom
 * share the field names, and readFrom reads each value inside the branch that matches its name.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What a map or order call is about: a range, the layers (layer names, or the models of an
 * order), the view, the object ids to highlight, and the user's prefix and file filter.
 */
public class IServerSelection implements Serial {
  private double minX, minY, maxX, maxY;
  private Vector params;
  private String prefix;
  /**
   * Both hashtables and both vectors are kept by reference, so changes the caller makes after a
   * set call show through the getters and in what writeTo sends.
   */
  private Hashtable file_filter;
  private Hashtable query;
  private String view;
  private Vector ids;

  public IServerSelection() {}

  /**
   * Each axis is ordered so that min is never above max.
   */
  public void setRange(double x1, double y1, double x2, double y2) {
    // Example: setRange(5, 2, 1, 8) gives minX 1, maxX 5, minY 2, maxY 8, whichever corner is
    // passed first.
    minX = Math.min(x1, x2);
    maxX = Math.max(x1, x2);
    minY = Math.min(y1, y2);
    maxY = Math.max(y1, y2);
  }

  public double getMinX() { return minX; }

  public double getMinY() { return minY; }

  public double getMaxX() { return maxX; }

  public double getMaxY() { return maxY; }

  /**
   * With the example range the area is (5 - 1) * (8 - 2) = 24; a range that is a line or a point
   * gives 0.
   */
  public double getArea() { return (maxX - minX) * (maxY - minY); }

  public void setParams(Vector params) { this.params = params; }

  public Vector getParams() { return params; }

  public void setPrefix(String prefix) { this.prefix = prefix; }

  public String getPrefix() { return prefix; }

  public void setFileFilter(Hashtable file_filter) { this.file_filter = file_filter; }

  public Hashtable getFileFilter() { return file_filter; }

  public void setQuery(Hashtable query) { this.query = query; }

  public Hashtable getQuery() { return query; }

  public void setView(String view) { this.view = view; }

  public String getView() { return view; }

  public void setIds(Vector ids) { this.ids = ids; }

  public Vector getIds() { return ids; }

  @Override
  public void writeTo(SerialOutputStream o) {
    o.openComplexObject("SELECTION");
    o.write2("minX", new Double(minX));
    o.write2("minY", new Double(minY));
    o.write2("maxX", new Double(maxX));
    o.write2("maxY", new Double(maxY));
    o.write2("params", params);
    o.write2("prefix", prefix);
    o.write2("file_filter", file_filter);
    o.write2("query", query);
    o.write2("view", view);
    o.write2("ids", ids);
    o.closeComplexObject();
  }

  @Override
  public Object readFrom(SerialInputStream i) {
    // The bounds are taken as sent, without the reordering that setRange does.
    while (true) {
      String t = i.readNextToken();
      if (t == null || t.compareTo("}") == 0)
        break;
      // Each branch reads its own value; the final else reads and drops the value of an unknown
      // name so the stream stays aligned with the next name.
      if (t.compareTo("minX") == 0)
        minX = ((Double) i.read()).doubleValue();
      else if (t.compareTo("minY") == 0)
        minY = ((Double) i.read()).doubleValue();
      else if (t.compareTo("maxX") == 0)
        maxX = ((Double) i.read()).doubleValue();
      else if (t.compareTo("maxY") == 0)
        maxY = ((Double) i.read()).doubleValue();
      else if (t.compareTo("params") == 0)
        params = (Vector) i.read();
      else if (t.compareTo("prefix") == 0)
        prefix = (String) i.read();
      else if (t.compareTo("file_filter") == 0)
        file_filter = (Hashtable) i.read();
      else if (t.compareTo("query") == 0)
        query = (Hashtable) i.read();
      else if (t.compareTo("view") == 0)
        view = (String) i.read();
      else if (t.compareTo("ids") == 0)
        ids = (Vector) i.read();
      else
        i.read();
    }
    return this;
  }
}
