/*
 * Carries one session's id, user and idle time as a SESSION object in the serial format. writeTo
 * emits the three named values. readFrom consumes name/value pairs up to the closing brace, so a
 * field absent from the stream keeps its earlier value.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

/**
 * A logged-in client session as the admin client lists it: id, user and idle time in ms.
 */
public class IServerSession implements Serial {
  private int id;
  private IServerUser user;
  private long idle;

  public IServerSession() {}

  public IServerSession(int id, IServerUser user, long idle) {
    this.id = id;
    this.user = user;
    this.idle = idle;
  }

  @Override
  public void writeTo(SerialOutputStream o) {
    o.openComplexObject("SESSION");
    o.write2("id", new Integer(id));
    o.write2("user", user);
    o.write2("idle", new Long(idle));
    o.closeComplexObject();
  }

  @Override
  public Object readFrom(SerialInputStream i) {
    while (true) {
      String t = i.readNextToken();
      if (t == null || t.compareTo("}") == 0)
        break;
      // The value is read before its name is compared, so the value of an unknown name is still
      // consumed and names and values stay paired.
      Object v = i.read();
      if (t.compareTo("id") == 0) id = ((Integer) v).intValue();
      else if (t.compareTo("user") == 0) user = (IServerUser) v;
      else if (t.compareTo("idle") == 0) idle = ((Long) v).longValue();
    }
    return this;
  }
}
