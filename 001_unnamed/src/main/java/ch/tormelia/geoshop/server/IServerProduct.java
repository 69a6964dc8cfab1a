/*
 * Describes a product: a name and display name, an optional bounding range, a list of IServerModel
 * entries with their topics, parameter and service tables, a file list and several named strings
 * such as price_function and pre_execute. All of these are written and read as a PRODUCT complex
 * object. addModel keeps model names unique by replacing a model of the same name, and addTopic
 * and removeTopic send a topic to the model with that name, creating the model when adding.
 * setRange orders each axis so that min is not above max, and readFrom applies it again after
 * loading. The copy constructor duplicates models and tables but shares the file list.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class IServerProduct implements Serial {
  private String name;
  private String display_name;
  /**
   * The range bounds stay null until setRange or readFrom sets them. writeTo uses a null minX to
   * skip the whole range, and the getMin and getMax accessors throw NullPointerException while the
   * range is unset.
   */
  private Double minX = null;
  private Double minY = null;
  private Double maxX = null;
  private Double maxY = null;
  private Vector models;
  private Hashtable params;
  private Hashtable services;
  private Vector files;
  private String price_function = null;
  private String on_sendorder = null;
  private String pre_execute = null;
  private String post_execute = null;
  private String post_download = null;
  /**
   * Null means no client was set. getClient reports that as all, but writeTo omits the field, so a
   * product read back keeps it null.
   */
  private String client;

  public IServerProduct() {
    name = "";
    models = new Vector(5);
    params = new Hashtable(50);
    services = new Hashtable(5);
    files = new Vector(10);
  }

  /**
   * Models are copied through the IServerModel copy constructor, and params and services go into
   * new tables holding the same values. The files vector is shared, so a change made through
   * either product shows in both.
   */
  public IServerProduct(IServerProduct p) {
    name = p.getName();
    display_name = p.getDisplayName();
    models = new Vector(p.getModels().size());
    Enumeration e = p.getModels().elements();
    while (e.hasMoreElements())
      models.addElement(new IServerModel((IServerModel) e.nextElement()));
    params = new Hashtable(p.getParams().size());
    Enumeration e1 = p.getParams().keys();
    while (e1.hasMoreElements()) {
      String key = (String) e1.nextElement();
      params.put(key, p.getParams().get(key));
    }
    services = new Hashtable(p.getServices().size());
    Enumeration e2 = p.getServices().keys();
    while (e2.hasMoreElements()) {
      String key = (String) e2.nextElement();
      services.put(key, p.getServices().get(key));
    }
    files = p.getFiles();
    price_function = p.getPriceFunction();
    on_sendorder = p.getOnSendOrder();
    pre_execute = p.getPreExecute();
    post_execute = p.getPostExecute();
    post_download = p.getPostDownload();
    minX = p.minX;
    minY = p.minY;
    maxX = p.maxX;
    maxY = p.maxY;
    client = p.client;
  }

  public void setName(String name) { this.name = name; }

  public String getName() { return name; }

  public void setDisplayName(String display_name) { this.display_name = display_name; }

  public String getDisplayName() { return display_name != null ? display_name : name; }

  public void setClient(String client) { this.client = client; }

  public String getClient() { return client == null ? "all" : client; }

  /**
   * Orders each axis so the smaller value becomes the minimum: setRange(5, 1, 2, 3) gives minX 2,
   * maxX 5, minY 1 and maxY 3. Equal values take the else branch and set both bounds to that
   * value.
   */
  public void setRange(double minx, double miny, double maxx, double maxy) {
    if (minx < maxx) {
      minX = new Double(minx);
      maxX = new Double(maxx);
    } else {
      minX = new Double(maxx);
      maxX = new Double(minx);
    }
    if (miny < maxy) {
      minY = new Double(miny);
      maxY = new Double(maxy);
    } else {
      minY = new Double(maxy);
      maxY = new Double(miny);
    }
  }

  public double getMinX() { return minX.doubleValue(); }

  public double getMinY() { return minY.doubleValue(); }

  public double getMaxX() { return maxX.doubleValue(); }

  public double getMaxY() { return maxY.doubleValue(); }

  public void setParams(Hashtable params) { this.params = params; }

  public Hashtable getParams() { return params; }

  public void setServices(Hashtable services) { this.services = services; }

  public Hashtable getServices() { return services; }

  public void setFiles(Vector files) { this.files = files; }

  public Vector getFiles() { return files; }

  public void clearModels() { models = new Vector(5); }

  /**
   * Vector.removeElement compares with equals, which IServerModel does not override, so only this
   * exact instance is removed.
   */
  public void removeModel(IServerModel model) { models.removeElement(model); }

  /**
   * Removes only the first model whose name matches, then returns instead of continuing the
   * enumeration over the changed vector.
   */
  public void removeModel(String mname) {
    Enumeration e = models.elements();
    while (e.hasMoreElements()) {
      IServerModel m = (IServerModel) e.nextElement();
      if (m.getModelName().compareTo(mname) == 0) {
        removeModel(m);
        return;
      }
    }
  }

  /**
   * Removing any model with the same name first keeps names unique. A replacing model is appended,
   * so it moves to the end of the list.
   */
  public void addModel(IServerModel model) {
    removeModel(model.getModelName());
    models.addElement(model);
  }

  public void setPriceFunction(String price_function) { this.price_function = price_function; }

  public String getPriceFunction() { return price_function; }

  public void setPreExecute(String pre_execute) { this.pre_execute = pre_execute; }

  public String getOnSendOrder() { return on_sendorder; }

  public void setOnSendOrder(String on_sendorder) { this.on_sendorder = on_sendorder; }

  public String getPreExecute() { return pre_execute; }

  public void setPostExecute(String post_execute) { this.post_execute = post_execute; }

  public String getPostExecute() { return post_execute; }

  public void setPostDownload(String post_download) { this.post_download = post_download; }

  public String getPostDownload() { return post_download; }

  public void setModels(Vector models) { this.models = models; }

  public Vector getModels() { return models; }

  public void display() {
    System.out.println("Product");
    System.out.println("   range " + minX + "/" + minY + " .. " + maxX + "/" + maxY);
    Vector mods = getModels();
    Enumeration e = mods.elements();
    while (e.hasMoreElements()) {
      IServerModel m = (IServerModel) e.nextElement();
      System.out.println("   " + m.getModelName());
      Enumeration e2 = m.getTopicNames();
      while (e2.hasMoreElements()) {
        String t = (String) e2.nextElement();
        System.out.println("      " + t);
      }
    }
    System.out.println("   params");
    Enumeration e2 = params.keys();
    while (e2.hasMoreElements()) {
      String p = (String) e2.nextElement();
      System.out.println("      " + p + " " + params.get(p));
    }
    System.out.println("end Product");
  }

  /**
   * True when a model with this name lists the topic; an unknown model gives false.
   */
  public boolean topicIsSelected(String model, String topic) {
    Enumeration modelEnum = models.elements();
    while (modelEnum.hasMoreElements()) {
      IServerModel m = (IServerModel) modelEnum.nextElement();
      if (m.getModelName().equals(model)) {
        Enumeration topicEnum = m.getTopicNames();
        while (topicEnum.hasMoreElements()) {
          String topicName = (String) topicEnum.nextElement();
          if (topicName.equals(topic)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Adds the topic to the first model with that name, or otherwise creates a model holding only
   * this topic and registers it through addModel.
   */
  public void addTopic(String model, String topic) {
    Enumeration e = models.elements();
    while (e.hasMoreElements()) {
      IServerModel m = (IServerModel) e.nextElement();
      if (m.getModelName().equals(model)) {
        m.addTopic(topic);
        return;
      }
    }
    IServerModel m = new IServerModel(model);
    m.addTopic(topic);
    addModel(m);
  }

  /**
   * A missing model or topic is ignored, and a model left with no topics stays in the list.
   */
  public void removeTopic(String model, String topic) {
    Enumeration e = models.elements();
    while (e.hasMoreElements()) {
      IServerModel m = (IServerModel) e.nextElement();
      if (m.getModelName().equals(model)) {
        m.removeTopic(topic);
        return;
      }
    }
  }

  @Override
  public void writeTo(SerialOutputStream o) {
    // The field names here must match the tokens readFrom checks. The display name written falls
    // back to the name, so a product without one is read back with display_name set to its name.
    o.openComplexObject("PRODUCT");
    o.write2("name", getName());
    o.write2("display_name", getDisplayName());
    if (client != null)
      o.write2("client", getClient());
    if (minX != null) {
      o.write2("minX", new Double(getMinX()));
      o.write2("minY", new Double(getMinY()));
      o.write2("maxX", new Double(getMaxX()));
      o.write2("maxY", new Double(getMaxY()));
    }
    o.write2("models", getModels());
    o.write2("params", getParams());
    o.write2("services", getServices());
    // Files are written only when the list is non-empty; otherwise readFrom leaves files as it was
    // before reading.
    if (getFiles().size() > 0)
      o.write2("files", getFiles());
    o.write2("price_function", getPriceFunction());
    o.write2("on_sendorder", getOnSendOrder());
    o.write2("pre_execute", getPreExecute());
    o.write2("post_execute", getPostExecute());
    o.write2("post_download", getPostDownload());
    o.closeComplexObject();
  }

  @Override
  public Object readFrom(SerialInputStream i) {
    // An unknown token has its value read and skipped so later fields still parse, and a field
    // absent from the stream keeps its current value.
    while (true) {
      String t = i.readNextToken();
      if (t == null || t.compareTo("}") == 0)
        break;
      if (t.compareTo("name") == 0)
        name = (String) i.read();
      else if (t.compareTo("display_name") == 0)
        display_name = (String) i.read();
      else if (t.compareTo("client") == 0)
        client = (String) i.read();
      else if (t.compareTo("minX") == 0)
        minX = (Double) i.read();
      else if (t.compareTo("minY") == 0)
        minY = (Double) i.read();
      else if (t.compareTo("maxX") == 0)
        maxX = (Double) i.read();
      else if (t.compareTo("maxY") == 0)
        maxY = (Double) i.read();
      else if (t.compareTo("models") == 0)
        models = (Vector) i.read();
      else if (t.compareTo("params") == 0)
        params = (Hashtable) i.read();
      else if (t.compareTo("services") == 0)
        services = (Hashtable) i.read();
      else if (t.compareTo("files") == 0)
        files = (Vector) i.read();
      else if (t.compareTo("price_function") == 0)
        price_function = (String) i.read();
      else if (t.compareTo("on_sendorder") == 0)
        on_sendorder = (String) i.read();
      else if (t.compareTo("pre_execute") == 0)
        pre_execute = (String) i.read();
      else if (t.compareTo("post_execute") == 0)
        post_execute = (String) i.read();
      else if (t.compareTo("post_download") == 0)
        post_download = (String) i.read();
      else
        i.read();
    }
    // Running setRange again swaps any inverted bounds read from the stream. It unboxes all four
    // values, so once minX is present the other three must have been read as well.
    if (minX != null) {
      setRange(minX.doubleValue(), minY.doubleValue(), maxX.doubleValue(), maxY.doubleValue());
    }
    return this;
  }

}
