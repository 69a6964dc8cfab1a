/*
 * Holds one server event (a timestamp, a kind string and a table of data) and writes it to, or
 * rebuilds it from, the Serial stream as a complex object tagged EVENT with named fields.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;

public class IServerEvent implements Serial {
  private long time;
  private String kind;
  private Hashtable data;

  public IServerEvent() {}

  public final void setTime(long time) { this.time = time; }

  public final long getTime() { return time; }

  public final void setKind(String kind) { this.kind = kind; }

  public final String getKind() { return kind; }

  public final void setData(Hashtable data) { this.data = data; }

  public final Hashtable getData() { return data; }

  @Override
  public void writeTo(SerialOutputStream o) {
    // The names written here must match the tokens readFrom compares against. The time is boxed so
    // that readFrom can cast the value back to a Long.
    o.openComplexObject("EVENT");
    o.write2("time", new Long(getTime()));
    o.write2("kind", getKind());
    o.write2("data", getData());
    o.closeComplexObject();
  }

  @Override
  public Object readFrom(SerialInputStream i) {
    // Reads token and value pairs until a null token or the closing brace. A field that is absent
    // keeps its previous value, and the event itself is returned.
    while (true) {
      String t = i.readNextToken();
      if (t == null || t.compareTo("}") == 0)
        break;
      if (t.compareTo("time") == 0)
        time = ((Long) i.read()).longValue();
      else if (t.compareTo("kind") == 0)
        kind = (String) i.read();
      else if (t.compareTo("data") == 0)
        data = (Hashtable) i.read();
      else
        // an unknown token ends reading
        break;
    }
    return this;
  }

}
