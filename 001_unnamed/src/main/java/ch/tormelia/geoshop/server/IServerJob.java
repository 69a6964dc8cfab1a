/*
 * Carries one job's id, description and state to and from the admin client as a JOB object:
 * writeTo emits the three fields by name, and readFrom fills them back from name-value pairs until
 * the closing brace.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

/**
 * A job of the job queue as the admin client lists it: id, description and state
 * (1 stopped, 2 waiting, 3 running, 4 done).
 */
public class IServerJob implements Serial {
  private int id;
  private String info;
  private int state;

  public IServerJob() {}

  public IServerJob(int id, String info, int state) {
    this.id = id;
    this.info = info;
    this.state = state;
  }

  @Override
  public void writeTo(SerialOutputStream o) {
    o.openComplexObject("JOB");
    o.write2("id", new Integer(id));
    o.write2("info", info);
    o.write2("state", new Integer(state));
    o.closeComplexObject();
  }

  @Override
  public Object readFrom(SerialInputStream i) {
    // Fields may arrive in any order; an unknown name still has its value read so the stream stays
    // in step, and a field that is not sent keeps its previous value.
    while (true) {
      String t = i.readNextToken();
      if (t == null || t.compareTo("}") == 0)
        break;
      Object v = i.read();
      if (t.compareTo("id") == 0) id = ((Integer) v).intValue();
      else if (t.compareTo("info") == 0) info = (String) v;
      else if (t.compareTo("state") == 0) state = ((Integer) v).intValue();
    }
    return this;
  }
}
