/*
 * Describes a model by its name, an optional display name and an ordered list of distinct topic
 * names, and serializes it as a MODEL complex object. addTopic rejects names already present.
 * readFrom passes each topic name it reads through addTopic, so duplicates in the stream are
 * dropped too. The copy constructor gives the new model its own topic list.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Vector;

public class IServerModel implements Serial {
  private String modelname;
  private String displayname;
  private Vector topicnames;

  public IServerModel() { topicnames = new Vector(20); }

  public IServerModel(String modelname) {
    this.modelname = modelname;
    topicnames = new Vector(20);
  }

  /**
   * Copies the names and topic references into a fresh vector, so later adds or removes on either
   * model do not affect the other.
   */
  public IServerModel(IServerModel m) {
    modelname = m.modelname;
    displayname = m.displayname;
    topicnames = new Vector(20);
    Enumeration e = m.getTopicNames();
    while (e.hasMoreElements())
      topicnames.addElement(e.nextElement());
  }

  public void setModelName(String modelname) { this.modelname = modelname; }

  public String getModelName() { return modelname; }

  public void setDisplayName(String displayname) { this.displayname = displayname; }

  /**
   * Falls back to the model name when no display name was set, so writeTo writes a null display
   * name only when the model name is null as well.
   */
  public String getDisplayName() { return displayname == null ? modelname : displayname; }

  public Enumeration getTopicNames() { return topicnames.elements(); }

  public boolean isTopic(String topicname) {
    Enumeration e = getTopicNames();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      if (name.equals(topicname))
        return true;
    }
    return false;
  }

  /**
   * A linear scan with compareTo ignores a name already present, so the list keeps insertion order
   * without repeats.
   */
  public void addTopic(String topicname) {
    Enumeration e = topicnames.elements();
    while (e.hasMoreElements()) {
      String s = (String) e.nextElement();
      if (s.compareTo(topicname) == 0)
        return;
    }
    topicnames.addElement(topicname);
  }

  public void removeTopic(String topicname) {
    Enumeration e = topicnames.elements();
    while (e.hasMoreElements()) {
      String s = (String) e.nextElement();
      if (s.compareTo(topicname) == 0) {
        // Returning right after removeElement stops the enumeration over the vector that was just
        // changed; only the first match is removed.
        topicnames.removeElement(s);
        return;
      }
    }
  }

  /**
   * Replaces the vector instead of emptying it, so enumerations handed out earlier keep iterating
   * the old list.
   */
  public void clearTopics() { topicnames = new Vector(20); }

  public void display() {
    System.out.println("model " + getModelName());
    Enumeration e = topicnames.elements();
    while (e.hasMoreElements()) {
      String s = (String) e.nextElement();
      System.out.println("   topic " + s);
    }
    System.out.println("end_model " + getModelName());
  }

  @Override
  public void writeTo(SerialOutputStream o) {
    Vector topics = new Vector(20);
    o.openComplexObject("MODEL");
    o.writeBuffer("name ");
    o.write(getModelName());
    o.writeBuffer("display_name ");
    o.write(getDisplayName());
    Enumeration e = getTopicNames();
    while (e.hasMoreElements())
      topics.addElement(e.nextElement());
    o.writeBuffer("topics ");
    o.write(topics);
    o.closeComplexObject();
  }

  @Override
  public Object readFrom(SerialInputStream i) {
    // Unlike the event reader, an unknown token has its value read and discarded, so later fields
    // are still found. A missing display_name leaves dname as the empty string, so getDisplayName
    // then returns that instead of the model name. The topics read are appended to any topics
    // already held.
    String name = "";
    String dname = "";
    Vector topics = new Vector(20);
    while (true) {
      String t = i.readNextToken();
      if (t == null || t.compareTo("}") == 0)
        break;
      if (t.compareTo("name") == 0)
        name = (String) i.read();
      else if (t.compareTo("display_name") == 0)
        dname = (String) i.read();
      else if (t.compareTo("topics") == 0)
        topics = (Vector) i.read();
      else
        i.read();
    }
    setModelName(name);
    setDisplayName(dname);
    Enumeration e = topics.elements();
    while (e.hasMoreElements())
      addTopic((String) e.nextElement());
    return this;
  }

}
