/*
 * Delivers a product for a rectangular area: the constructor builds a selection from the range and
 * the product's models, sums the indexed data size and picks a service. Later, execute writes the
 * matching data files into files.dat in the job's temp dir and runs the configured service on it.
 * When ProductDB lists a "*" service, all models share one file list and one service call;
 * otherwise each model with topics gets its own list and call. Product, selection and params
 * survive serialization through jobWriteTo and jobReadFrom, while file_count is working state set
 * in processProduct and read by executeService.
 */
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ProductJob extends Job
{
  private IServerProduct product = null;
  private IServerSelection s = null;
  private Hashtable params = null;
  /**
   * Number of file lines written to the current files.dat; processProduct resets it and
   * executeService checks it to decide on the no_input_files option.
   */
  private int file_count = 0;

  public String getInputFile() { return getTempDir()+"/input.dat"; }
  public String getOutputFile() { return getTempDir()+"/output.dat"; }

  /**
   * Sums the sizes of the selection's data indexes whose model name equals m's. Example: indexes
   * of sizes 100 and 250 for model M plus one of 40 for N give 350 for M. The total is accumulated
   * in an int and widened to long on return.
   */
  private long getSize(IServerModel m)
  {
    int size = 0;
    Vector indexes = DataIndex.getDataIndexes(s);
    String mname = m.getModelName();
    Enumeration e1 = indexes.elements();
    while (e1.hasMoreElements())
    {
      Index ind = (Index)(e1.nextElement());
      if (mname.compareTo(ind.getModel())==0) size += ind.getSize();
    }
    return size;
  }

  public ProductJob(String user, IServerProduct p, double minx, double miny, double maxx, double maxy, Hashtable params)
  {
    super();
    create(user);
    product = p;
    s = new IServerSelection();
    s.setRange(minx,miny,maxx,maxy);
    s.setParams(p.getModels());
    IServerUser u = UserDB.getUser(getUser());
    if (u!=null)
    {
      s.setPrefix(u.getPrefix());
      s.setFileFilter(u.getFileFilter());
    }
    // A null params table is replaced by an empty one so that executeService can enumerate it.
    if (params==null) this.params = new Hashtable(1);
    else this.params = params;

    inputsize = 0;
    // Records the selection's model names for the service lookup below; the empty-string values
    // only mark presence.
    Hashtable modelnames = new Hashtable(5);
    Enumeration e = s.getParams().elements();
    while (e.hasMoreElements())
    {
      IServerModel m = (IServerModel)(e.nextElement());
      modelnames.put(m.getModelName(),"");
      inputsize += getSize(m);
    }
    setInfo("delivery of product "+product.getName()+" (size="+inputsize+")");
    Hashtable services = ProductDB.getServices(product.getName());
    Log.message("services of product "+product.getName()+"="+services);
    // setService is called once for each service keyed by a selected model name or by "*", in
    // Hashtable enumeration order, which is unspecified.
    Enumeration e1 = services.keys();
    while (e1.hasMoreElements())
    {
      String model = (String)(e1.nextElement());
      if (modelnames.get(model)!=null || model.compareTo("*")==0)
      setService((String)(services.get(model)));
    }
  }

  /**
   * Collects the data file of each index for model m that holds at least one of m's topics; the
   * break adds each index's file at most once even when several topics match.
   */
  private Vector getFiles(IServerModel m)
  {
    Vector indexes = DataIndex.getDataIndexes(s);
    Vector files = new Vector(20);
    String mname = m.getModelName();
    Enumeration e1 = indexes.elements();
    while (e1.hasMoreElements())
    {
      Index ind = (Index)(e1.nextElement());
      if (mname.equals(ind.getModel()))
      {
        Enumeration e2 = m.getTopicNames();
        while (e2.hasMoreElements())
        {
          String topic = (String)(e2.nextElement());
          if (ind.containsTopic(topic))
          {
            files.addElement(ind.getDataFile());
            break;
          }
        }
      }
    }
    return files;
  }

  /**
   * Joins m's topic names with commas, e.g. topics A and B give "A,B"; a model without topics
   * gives "", which processProduct uses to skip it.
   */
  private String getTopics(IServerModel m)
  {
    String result = "";
    Enumeration topics = m.getTopicNames();
    while (topics.hasMoreElements())
    {
      String topic = (String)(topics.nextElement());
      if (result.compareTo("")==0) result = topic;
      else result = result+","+topic;
    }
    return result;
  }

  /**
   * Writes one CRLF-terminated "model/file" line per data file found by getFiles and counts it in
   * file_count, e.g. model M and file a.itf give "M/a.itf".
   */
  private void addModelFiles(IServerModel m, String mname, FileOutputStream o) throws IOException
  {
    Vector files = getFiles(m);
    Enumeration e = files.elements();
    while (e.hasMoreElements())
    {
      String fname = (String)(e.nextElement());
      o.write((mname+"/"+fname+"\r\n").getBytes());
      file_count++;
    }
  }


  /**
   * Writes only entries whose text before the first "/" (trimmed) equals mname; entries without a
   * slash are skipped. Example: with mname M, "M/a.itf" is written and "N/b.itf" is not. Unlike
   * addModelFiles it leaves file_count unchanged.
   */
  private void addFiles(String mname, Vector files, FileOutputStream o) throws IOException
  {
    Enumeration e = files.elements();
    while (e.hasMoreElements())
    {
      String f = (String)(e.nextElement());
      int index = f.indexOf("/");
      if (index<0) continue;
      String m = f.substring(0,index).trim();
      if (!m.equals(mname)) continue;
      o.write((f+"\r\n").getBytes());
    }
  }

  /**
   * Builds the option map for one service call and runs it through ICSServerDB, returning true
   * only when that call returns 0. Options are layered: config defaults, then the model entries,
   * then the product's per-model or "*" service entry when it is a table, then fixed job values,
   * and last the caller params, so a later put replaces an earlier key.
   */
  private boolean executeService(String mservice, String mname, String topics, String pfile)
  {
    Map options = new Map(100);
    Util.mergeHashtables(options,ConfigDB.getOptions());
    // This local s shadows the selection field; getMinRange and getMaxRange still read the field.
    Object s = null;
    if (mname!=null)
    {
      options.put("model",ConfigDB.getModelDir()+"/"+mname+".ili");
      options.put("model_name",mname);
      s = product.getServices().get(mname);
    }
    else
    {
      s = product.getServices().get("*");
    }
    if (s!=null)
    {
      if (!(s instanceof String)) Util.mergeHashtables(options,(Hashtable)s);
      options.put("input_dir",ConfigDB.getPoolDir());
      options.put("input_files",pfile);
      // Relies on file_count from the files.dat just written by processProduct, so this call must
      // follow the filling of that file.
      if (file_count==0) options.put("no_input_files","");
      options.put("topics",topics);
      options.put("min",getMinRange());
      options.put("max",getMaxRange());
      options.put("product",product.getName());
      options.put("user",getUser());
      IServerUser u = UserDB.getUser(getUser());
      if (u!=null)
      {
        if (u.getPrefix()!=null) options.put("prefix",u.getPrefix());
        else options.put("prefix","");
      }
      else options.put("prefix","");
      // Caller params are copied last and so override any option of the same name, including model
      // and topics.
      Enumeration e = params.keys();
      while (e.hasMoreElements())
      {
        String key = (String)(e.nextElement());
        String value = (String)(params.get(key));
        options.put(key,value);
      }
      if (ICSServerDB.executeService(this,mservice,getUser(),options)==0) return true;
      else return false;
    }
    else
    {
      Log.error("no service found for model "+mname);
      return false;
    }
  }

  /**
   * Returns false if any service call fails or files.dat cannot be written; the &= lets the
   * remaining models still run after one fails.
   */
  private boolean processProduct()
  {
    boolean status = true;
    Vector models = s.getParams();
    String pfile = getTempDir()+"/files.dat";
    FileOutputStream o = null;
    try
    {
      Hashtable services = ProductDB.getServices(product.getName());
      String mservice = (String)(services.get("*"));
      // A "*" service in ProductDB switches to one shared files.dat and a single call with mname
      // null, so executeService uses the product's "*" entry.
      boolean multi_service = mservice!=null;
      String topics = "";
      file_count = 0;
      if (multi_service)
      {
        o = new FileOutputStream(pfile);
      }
      Enumeration e  = models.elements();
      while (e.hasMoreElements())
      {
        IServerModel m = (IServerModel)(e.nextElement());
        String t = getTopics(m);
        // Models with no topics contribute neither files nor a service call.
        if (t.compareTo("")==0) continue;
        String mname = m.getModelName();
        if (!multi_service)
        {
          // Per-model mode truncates files.dat and resets the count for each model, so each call
          // sees only its own model's files.
          o = new FileOutputStream(pfile);
          file_count = 0;
        }
        // prepare parameter file
        addModelFiles(m,mname,o);
        // Accumulates the topic lists of all used models, e.g. "A,B" and "C" give "A,B,C"; only
        // the shared call uses this.
        if (topics.compareTo("")==0) topics = ""+t;
        else topics = topics+","+t;
        if (!multi_service)
        {
          o.close();
          mservice = (String)(services.get(mname));
          // A model without its own entry in ProductDB's services has its file list written but no
          // service run.
          if (mservice!=null)
          {
            status &= executeService(mservice,mname,t,pfile);
          }
        }
      }
      if (multi_service)
      {
        o.close();
        status &= executeService(mservice,null,topics,pfile);
      }
    }
    catch (IOException e)
    {
      Log.syserr("unable to write paramter file "+pfile);
      if (o != null) try { o.close(); } catch (IOException e2) {}
      status = false;
    }
    return status;
  }

  /**
   * Formats the lower-left corner as "x/y" with each coordinate truncated toward zero by the long
   * cast, e.g. 600000.7 and 200000.2 give "600000/200000".
   */
  private String getMinRange()
  {
    return ""+((long)(s.getMinX()))+"/"+((long)(s.getMinY()));
  }

  private String getMaxRange()
  {
    return ""+((long)(s.getMaxX()))+"/"+((long)(s.getMaxY()));
  }

  /**
   * Formats a model as its name followed by its comma-joined topics in parentheses, e.g. "M(A,B)";
   * getTopics() joins these for all selected models, e.g. "M(A,B),N(C)".
   */
  private String modelToString(IServerModel m)
  {
    String result = "";
    Enumeration e = m.getTopicNames();
    while (e.hasMoreElements())
    {
      String s = (String)(e.nextElement());
      if (result.compareTo("")==0) result = s;
      else result = result+","+s;
    }
    return m.getModelName()+"("+result+")";
  }

  private String getTopics()
  {
    Vector models = s.getParams();
    String result = "";
    Enumeration e = models.elements();
    while (e.hasMoreElements())
    {
      IServerModel m = (IServerModel)(e.nextElement());
      String s = modelToString(m);
      if (result.compareTo("")==0) result = s;
      else result = result+","+s;
    }
    return result;
  }

  /**
   * Maps processProduct's outcome to 0 on success and 1 on failure, the codes RunnableJob checks.
   */
  public int execute()
  {
    if (processProduct()) return 0;
    else return 1;
  }

  /**
   * Sets state 1, the same state RunnableJob sets when a job fails.
   */
  public void stop()
  {
    setState(1);
  }

  /**
  * If you want to read the fields of your job from
  * a string look at SerialInputStream.
  */
  public ProductJob(){}

  /**
   * Writes product, selection and params under the names jobReadFrom expects; file_count is not
   * written because processProduct rebuilds it.
   */
  public void jobWriteTo(SerialOutputStream o)
  {
    o.write2("product",product);
    o.write2("selection",s);
    o.write2("params",params);
  }

  public void jobReadFrom(SerialInputStream i)
  {
    // Reads name/value pairs until a "}" token or the end of input; any other token is ignored,
    // and fields with no entry keep their current values.
    while (true)
    {
      String t = i.readNextToken();
      if (t==null || (t.compareTo("}")==0)) break;
      if (t.compareTo("product")==0)
      {
        product = (IServerProduct)i.read();
      }
      else if (t.compareTo("selection")==0)
      {
        s = (IServerSelection)i.read();
      }
      else if (t.compareTo("params")==0)
      {
        params = (Hashtable)i.read();
      }
    }
  }
}
