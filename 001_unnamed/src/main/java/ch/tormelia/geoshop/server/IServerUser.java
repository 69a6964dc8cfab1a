/*
 * Holds a shop user's account, privileges, saved queries, views, products, preferences, file
 * filter and optional map range, and writes and reads them as a USER object in the serial format.
 * Each privilege check is a membership test on the privileges Vector, and each named helper tests
 * one fixed string. readFrom fills fields from name/value pairs up to the closing brace and
 * discards the value of any unknown name. Names absent from the stream leave the field defaults in
 * place.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A user of the shop, stored as USER_DIR/users/name.usr. Privilege names are those of
 * UserDB.getAllPrivileges ("admin", "client", "upload_model", ...).
 */
public class IServerUser implements Serial {
  private String name;
  private String password;
  private String prefix;
  private String base;
  /**
   * privileges starts empty and setPrivileges never stores null, so hasPrivilege and canUpload can
   * use it without a null check.
   */
  private Vector privileges = new Vector(5);
  /**
   * queries, views and products start as empty Vectors, but their setters and readFrom store
   * whatever they are given, null included.
   */
  private Vector queries = new Vector(5);
  private Vector views = new Vector(5);
  private Vector products = new Vector(5);
  /**
   * preferences and file_filter stay null until set; getPreference handles that case, while
   * getPreferences and getFileFilter return the null as is.
   */
  private Hashtable preferences;
  private Hashtable file_filter;
  /**
   * The bounds are boxed so that null means no range; setRange fills all four together, which is
   * why writeTo tests only minX.
   */
  private Double minX, minY, maxX, maxY;

  public IServerUser() {}

  public void setName(String name) { this.name = name; }

  public String getName() { return name; }

  public void setPassword(String password) { this.password = password; }

  public String getPassword() { return password; }

  public void setPrefix(String prefix) { this.prefix = prefix; }

  public String getPrefix() { return prefix; }

  /**
   * The user this one is based on: its privileges, queries, views, products and
   * preferences are added to this user's when it logs in.
   */
  public String getBase() { return base; }

  /**
   * The directory that FTP RETR reads from: DATA_DIR/download/name.
   */
  public String getDownloadDir() { return ConfigDB.getDataDir() + "/download/" + name; }

  /**
   * A null argument becomes a fresh empty Vector. This covers a privileges entry stored as null,
   * which reads back as null.
   */
  public void setPrivileges(Vector privileges) { this.privileges = privileges == null ? new Vector(5) : privileges; }

  public Vector getPrivileges() { return privileges; }

  /**
   * Adds the privilege unless the user already has it.
   */
  public void setPrivilege(String privilege) {
    // Duplicates are found by contains, which compares with equals, so adding the same name twice
    // leaves one entry.
    if (!hasPrivilege(privilege))
      privileges.addElement(privilege);
  }

  public boolean hasPrivilege(String privilege) { return privileges.contains(privilege); }

  public boolean hasAdminPrivilege() { return hasPrivilege("admin"); }

  public boolean hasClientPrivilege() { return hasPrivilege("client"); }

  public boolean hasMultiSessionPrivilege() { return hasPrivilege("multi"); }

  public boolean hasOrderManagerPrivilege() { return hasPrivilege("order"); }

  /**
   * True with an "upload_model" privilege for any model.
   */
  public boolean canUpload() {
    // Any entry starting with upload_ counts, so upload_model passes. The cast assumes every entry
    // is a String.
    for (int i = 0; i < privileges.size(); i++)
      if (((String) privileges.elementAt(i)).startsWith("upload_"))
        return true;
    return false;
  }

  /**
   * True when the user has a download directory.
   */
  public boolean canDownload() { return new File(getDownloadDir()).isDirectory(); }

  public void setQueries(Vector queries) { this.queries = queries; }

  public Vector getQueries() { return queries; }

  public void setViews(Vector views) { this.views = views; }

  public Vector getViews() { return views; }

  public void setProducts(Vector products) { this.products = products; }

  public Vector getProducts() { return products; }

  public void setPreferences(Hashtable preferences) { this.preferences = preferences; }

  public Hashtable getPreferences() { return preferences; }

  public Object getPreference(String key) { return preferences == null ? null : preferences.get(key); }

  /**
   * Model name to file name pattern, limiting the files the user sees.
   */
  public void setFileFilter(Hashtable file_filter) { this.file_filter = file_filter; }

  public Hashtable getFileFilter() { return file_filter; }

  /**
   * The range of the user's map at the first login.
   */
  public void setRange(double minx, double miny, double maxx, double maxy) {
    minX = new Double(minx);
    minY = new Double(miny);
    maxX = new Double(maxx);
    maxY = new Double(maxy);
  }

  @Override
  public void writeTo(SerialOutputStream o) {
    o.openComplexObject("USER");
    o.write2("name", name);
    o.write2("password", password);
    o.write2("prefix", prefix);
    o.write2("base", base);
    // Vectors and Hashtables are written element by element; a null collection is written as the
    // word null and reads back as null.
    o.write2("privileges", privileges);
    o.write2("queries", queries);
    o.write2("views", views);
    o.write2("products", products);
    o.write2("preferences", preferences);
    o.write2("file_filter", file_filter);
    // The range is written only when set.
    if (minX != null) {
      o.write2("minX", minX);
      o.write2("minY", minY);
      o.write2("maxX", maxX);
      o.write2("maxY", maxY);
    }
    o.closeComplexObject();
  }

  @Override
  public Object readFrom(SerialInputStream i) {
    while (true) {
      // A null token (end of stream) stops the loop as the closing brace does, so a cut-off stream
      // yields a partly filled user instead of an error.
      String t = i.readNextToken();
      if (t == null || t.compareTo("}") == 0)
        break;
      // Every branch, including the final else, reads exactly one value, which keeps the next name
      // token in step. A value of another type than its field expects throws ClassCastException.
      if (t.compareTo("name") == 0)
        name = (String) i.read();
      else if (t.compareTo("password") == 0)
        password = (String) i.read();
      else if (t.compareTo("prefix") == 0)
        prefix = (String) i.read();
      else if (t.compareTo("base") == 0)
        base = (String) i.read();
      else if (t.compareTo("privileges") == 0)
        setPrivileges((Vector) i.read());
      else if (t.compareTo("queries") == 0)
        queries = (Vector) i.read();
      else if (t.compareTo("views") == 0)
        views = (Vector) i.read();
      else if (t.compareTo("products") == 0)
        products = (Vector) i.read();
      else if (t.compareTo("preferences") == 0)
        preferences = (Hashtable) i.read();
      else if (t.compareTo("file_filter") == 0)
        file_filter = (Hashtable) i.read();
      else if (t.compareTo("minX") == 0)
        minX = (Double) i.read();
      else if (t.compareTo("minY") == 0)
        minY = (Double) i.read();
      else if (t.compareTo("maxX") == 0)
        maxX = (Double) i.read();
      else if (t.compareTo("maxY") == 0)
        maxY = (Double) i.read();
      else
        i.read();
    }
    return this;
  }
}
