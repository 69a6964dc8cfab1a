/*
 * Runs one shop order as a background job, from the order and its random download directory to
 * delivering the zipped result. The constructor picks a fresh numbered output directory, fills the
 * order's product with settings from the product database, stores the order as NOT CONFIRMED and
 * registers the services for the selected models. execute() then chains the pre-execute trigger,
 * executeOrder (confirm, fetch remote parts, run conversion services), the post-execute trigger,
 * deliverOrder (render, zip, copy, email) and the post-download trigger. Each step runs only after
 * the previous one returns 0. The options map built by prepareOptions is shared between the
 * service calls, the triggers and the templates. stop() works through data_servers and the stopped
 * flag, which the remote polling loop reads.
 */
import ch.tormelia.appserver.util.Task;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.net.FTPClientProxy;
import ch.tormelia.util.Map;

import java.util.Hashtable;

/**
 * A job that carries one order, its output directory and the settings copied from its product. It
 * can be written to and rebuilt from a serial stream through jobWriteTo and jobReadFrom.
 */
public class OrderJob extends Job
{
  /**
   * Secure random source used only to draw the output directory number in getOutputDir.
   */
  private java.util.Random random = new java.security.SecureRandom();

  private IServerOrder order = null;
  private IServerSelection selection = null;
  private String outputdir_win = null;
  private String language = null;
  private String product_name = null;
  /**
   * Product parameter table of the order's product, assigned in setOrder; getParam, copyNTFS,
   * copyFTP and getOrderURL read it.
   */
  private java.util.Hashtable params = null;
  /**
   * Starts from the product's send_email parameter; a system-wide SEND_EMAIL=OFF forces it to
   * false.
   */
  private boolean send_email = true; // flag: send email with order status?
  /**
   * Non-negative number below rmod that names the output directory, the FTP subdirectory and the
   * download URL path; it is serialized so a restored job finds the same directory.
   */
  private Long rnum = null; // random unique number (defines name of output directory)
  /**
   * 10^15 as a long; 1.0E15 is exact in a double, so the cast loses nothing and rnum has at most
   * 15 digits.
   */
  private long rmod = (long)java.lang.Math.pow(10,15);

  /**
   * Stream to data.txt in the output directory; it is open only during executeOrder and stays null
   * when the data info option is OFF.
   */
  private java.io.FileOutputStream data = null;
  /**
   * Price-time options; entries file1, file2, … restrict the selected data files in getIndexes,
   * and the whole table is merged into options after the product parameters.
   */
  private java.util.Hashtable price_opts = null;
  /**
   * Trigger script names; each takes the product's value and falls back to the global option of
   * the same name when the product has none.
   */
  private String  on_sendorder = null;
  private String pre_execute = null;
  private String post_execute = null;
  private String post_download = null;

  /**
   * Working option map, rebuilt on each prepareOptions call; its String entries become OPT.<name>
   * template replacements and the whole map is passed to services and triggers.
   */
  private Map options = null;

  /**
   * Set at the very end of stop(); processRemoteOrders and execute read it to abort.
   */
  private boolean stopped = false;
  /**
   * Tables of the remote data servers (SERVER, USER, PASSWORD, NAME, ORDERNO) whose orders are
   * still pending; stop() cancels the order on each of them.
   */
  java.util.Vector data_servers = new java.util.Vector(0);

  /**
   * With ORDER_ZIP_WITH_ORDERNO=ON, order 4711 gives "order_4711.zip", otherwise "order.zip";
   * several methods compare lowercased file names against this value.
   */
  private String getOutputFileName()
  {
    String pref = ConfigDB.getOptionNVL("ORDER_ZIP_WITH_ORDERNO","OFF");

    if (pref.equals("ON"))
      return "order_"+order.getOrderNo()+".zip";
    else 
      return "order.zip";
  }

  /**
   * Case-sensitive prefix test only; anything else is treated as a bare host or host:port by the
   * callers.
   */
  private boolean httpOrHttps(String url) {
    return (url.startsWith("http://") || url.startsWith("https://"));
  }

  /**
   * Appends one CRLF-terminated line to data.txt using the platform default charset; it does
   * nothing when data is null and ignores write errors.
   */
  private void writelnData(String text)
  {
    try
    {
      if (data!=null)
        data.write((text+"\r\n").getBytes());
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Reads one product parameter; params must already be set by setOrder, and a non-String value
   * makes the cast throw.
   */
  private String getParam(String param)
  {
    return (String)params.get(param);
  }

  /**
   * Rebuilds options from scratch in a fixed order: global config options, then the job's own
   * keys, then product params, then price_opts, and finally the price.
   */
  private void prepareOptions()
  {
    options = new Map(100);

    Util.mergeHashtables(options,ConfigDB.getOptions());

    // rnum and orderno are stored as strings so that confirmOrder and deliverOrder turn them into
    // OPT.* replacements.
    options.put("rnum",""+rnum);
    options.put("input_dir",ConfigDB.getPoolDir());
    // Range strings such as "600000/200000", taken from the current selection.
    options.put("min",getMinRange());
    options.put("max",getMaxRange());
    // output and output_dir carry the same directory under two keys.
    options.put("output",outputdir_win);
    options.put("output_dir",outputdir_win);
    options.put("product",product_name);
    options.put("user",getUser());
    options.put("orderno",""+order.getOrderNo());
    options.put("delivery_url",getOrderURL());

    // prefix is always present, as an empty string when there is no user definition or it has no
    // prefix, so later consumers can rely on the key.
    IServerUser userDef = order.getUserDef();
    if (userDef!=null)
    {
      if (userDef.getPrefix()!=null)
        options.put("prefix",userDef.getPrefix());
      else
        options.put("prefix","");
    }
    else
      options.put("prefix","");

    Util.mergeHashtables(options,params);
    Util.mergeHashtables(options,price_opts);

    // Put last, after every merge, so the order's own price is the value that ends up in the map.
    options.put("price",""+order.getPrice());
  }

  /**
   * Binds the job to an order and derives selection, params, language, email flag and trigger
   * names from it. Service and trigger settings come from the product database record with the
   * same name and overwrite those on the order's product. For an unknown product the method logs
   * the error and returns before any of the other fields are set.
   */
  private void setOrder(IServerOrder order)
  {
    this.order = order;

    IServerProduct product = order.getProduct();

    IServerProduct dbProduct = ProductDB.getProduct(product.getName());
    if (dbProduct==null)
    {
      Log.error("unknown product "+product.getName());
      return;
    }

    product.setServices(dbProduct.getServices());
    product.setOnSendOrder(dbProduct.getOnSendOrder());
    product.setPreExecute(dbProduct.getPreExecute());
    product.setPostExecute(dbProduct.getPostExecute());
    product.setPostDownload(dbProduct.getPostDownload());

    // The selection is the query handed to DataIndex in getIndexes.
    selection = new IServerSelection();

    // The product's rectangle is used only when there is no explicit file list; with files,
    // getIndexes later derives the range from the files.
    if (product.getFiles().size()==0)
    {
      selection.setRange(product.getMinX(),product.getMinY(),
                         product.getMaxX(),product.getMaxY());
    }
    selection.setParams(product.getModels());
    IServerUser userDef = order.getUserDef();
    if (userDef!=null)
    {
      selection.setPrefix(userDef.getPrefix());
      selection.setFileFilter(userDef.getFileFilter());
    }

    // A selection_prefix product parameter takes precedence over the user's own prefix.
    if (order.getProduct().getParams().get("selection_prefix")!=null)
      selection.setPrefix((String)order.getProduct().getParams().get("selection_prefix"));

    product_name = product.getName();
    params = product.getParams();

    // output_log wins over copy_log when both are given.
    if (params.get("output_log")!=null)
      setLogCopy((String)params.get("output_log"));
    else
      setLogCopy((String)params.get("copy_log"));

    // define product parameter
    if (params.get("send_email")==null)
      send_email = true;
    else
    {
      // Only OFF, in any letter case, disables email; any other value enables it.
      if (((String)params.get("send_email")).toUpperCase().compareTo("OFF")==0)
        send_email = false;
      else
        send_email = true;
    }

    // define system wide parameter - overwrites local parameter send_email
    if (ConfigDB.getOptionNVL("SEND_EMAIL","ON").toUpperCase().compareTo("OFF")==0)
      send_email = false;

    // Maps language codes 1–5 to en, de, fr, it and es; any other code falls back to de. The
    // result picks the template subdirectory.
    if (order.getLanguage()==1)
      language = "en";
    else if (order.getLanguage()==2)
      language = "de";
    else if (order.getLanguage()==3)
      language = "fr";
    else if (order.getLanguage()==4)
      language = "it";
    else if (order.getLanguage()==5)
      language = "es";
    else
      language = "de";

    // A null product value means the global option is used; if that is also null, the trigger is
    // skipped later.
    on_sendorder = product.getOnSendOrder();
    if (on_sendorder==null)
      on_sendorder = ConfigDB.getOption("ON_SENDORDER");

    pre_execute = product.getPreExecute();
    if (pre_execute==null)
      pre_execute = ConfigDB.getOption("PRE_EXECUTE");

    post_execute = product.getPostExecute();
    if (post_execute==null)
      post_execute = ConfigDB.getOption("POST_EXECUTE");

    post_download = product.getPostDownload();
    if (post_download==null)
      post_download = ConfigDB.getOption("POST_DOWNLOAD");
  }

  public IServerOrder getOrder()
  {
    return order;
  }

  public String getOutputDirWin()
  {
    return outputdir_win;
  }

  /**
   * Sets outputdir_win and, when rnum is still null, draws it. A negative draw is discarded and a
   * positive one is reduced modulo 10^15: 1234567890123456789 becomes 567890123456789. The loop
   * repeats until mkdir creates a directory that did not exist before, so each new job gets its
   * own directory.
   */
  private synchronized void getOutputDir()
  {
    if (rnum==null)
    {
      while (true)
      {
        rnum = new Long(random.nextLong());
        if (rnum<0)
          continue;
        rnum = new Long(rnum.longValue()%rmod);

        outputdir_win = ConfigDB.getDownloadDirWin()+"/"+rnum;

        java.io.File dir = new java.io.File(outputdir_win);
        if (!dir.exists())
        {
          if (dir.mkdir())
            break;
        }
      }
    }
    else
    {
      // rnum was restored from a stream, so only the path is rebuilt; the directory is not created
      // here.
      outputdir_win = ConfigDB.getDownloadDirWin()+"/"+rnum;
    }
  }

  /**
   * Renders the confirmation template into the output directory, emails it when send_email is set,
   * then marks the order CONFIRMED in OrderDB. It returns false only when sending the email fails,
   * and in that case the status is left unchanged.
   */
  public boolean confirmOrder()
  {
    java.util.Hashtable replacements = new java.util.Hashtable(100);

    prepareOptions();
    String value,name;
    java.util.Enumeration en = options.keys();
    while (en.hasMoreElements())
    {
      name = (String)en.nextElement();
      // Only options whose class name contains STRING become OPT.* replacements, so nested tables
      // such as service maps are left out.
      String type = (options.get(name)).getClass().getName().toUpperCase();
      if (type.indexOf("STRING")>=0)
      {
        value = (String)options.get(name);
        replacements.put("OPT."+name,value);
      }
    }

    replacements.put("orderno", ""+order.getOrderNo());
    replacements.put("topics",topicsToString());
    replacements.put("range","" + getMinRange()+" .. "+getMaxRange());
    replacements.put("product",order.getProduct().getDisplayName());
    replacements.put("price","SFr. "+order.getPrice());

    String inputfile,outputfile;
    // Shipping 1 means email delivery; any other value uses the fixed confirm_mail template.
    if (order.getShipping()==1)
    {
      replacements.put("shipping","EMAIL");
      String template = getParam("confirm_email_template");
      // Without a configured template it tries confirm_email, then confirm_email.html, then
      // confirm_email.txt; the last name is used even if that file is missing.
      if (template==null)
      {
        template = "confirm_email";
        if (!FileUtil.fileExists(ConfigDB.getTemplateDir()+"/"+language+"/"+template))
          template = "confirm_email.html";
        if (!FileUtil.fileExists(ConfigDB.getTemplateDir()+"/"+language+"/"+template))
          template = "confirm_email.txt";
      }
      inputfile = ConfigDB.getTemplateDir()+"/"+language+"/"+template;
    }
    else
    {
      replacements.put("shipping","MAIL");
      inputfile = ConfigDB.getTemplateDir()+"/"+language+"/confirm_mail";
    }

    // HTML templates go through processHTML into confirm.html, others into confirm.txt;
    // deliverOrder removes both names again.
    if (FileUtil.isHTMLFile(inputfile))
    {
      outputfile = outputdir_win+"/confirm.html";
      FilePreprocessor.processHTML(inputfile,outputfile,replacements);
    }
    else
    {
      outputfile = outputdir_win+"/confirm.txt";
      FilePreprocessor.process(inputfile,outputfile,replacements);
    }

    if (send_email)
    {
      // send file via email to client
      String email = getParam("confirm_email");
      // The confirm_email product parameter redirects the mail away from the customer's own
      // address.
      if (email==null)
        email = order.getEMail();
      if (!GeoShopServer.app.sendEMail(email,
                                       ConfigDB.getAppliName()+": order "+order.getOrderNo()+", confirmation",
                                       outputfile))
        return false;
    }
    order.setStatus("CONFIRMED");
    OrderDB.update(order);

    return true;
  }

  /**
   * Returns the data indexes the order covers. With an explicit file list it takes the indexes of
   * those files and also resets the selection range from them; otherwise it queries by the
   * selection. The constructor, processRemoteOrders and executeOrder each call this method.
   */
  private java.util.Vector getIndexes()
  {
    java.util.Vector indexes = null;

    if (order.getProduct().getFiles().size()>0)
    {
      indexes = DataIndex.getDataIndexes(selection,order.getProduct().getFiles(),true);
      DataIndex.setRangeFromFiles(selection,order.getProduct().getFiles());
    }
    else
      indexes = DataIndex.getDataIndexes(selection);

    // filter only selected files
    if (price_opts!=null && price_opts.get("file1")!=null)
    {
      // Keeps an index only if its "model/datafile" matches one of price_opts file1, file2, …
      // ignoring case.
      java.util.Vector filtered_indexes = new java.util.Vector(indexes.size());
      for (int i=0;i<indexes.size();i++)
      {
        Index ind = (Index)indexes.elementAt(i);
        String indfile = (ind.getModel()+"/"+ind.getDataFile()).toLowerCase();
        // The scan stops at the first missing fileN, so numbering must be gapless: with file1,
        // file2 and file4 present, file4 is never checked.
        for (int j=1;(price_opts.get("file"+j)!=null);j++)
        {
          String file = ((String)price_opts.get("file"+j)).toLowerCase();
          if (file.equals(indfile))
          {
            filtered_indexes.add(ind);
            break;
          }
        }
      }
      indexes = filtered_indexes;
    }

    return indexes;
  }

  /**
   * Builds a new job for an order. The output directory is chosen before setOrder because the
   * order's file path depends on it. price_opts is assigned before getIndexes so that the file
   * filter already limits inputsize.
   */
  public OrderJob(String user, IServerOrder order, java.util.Hashtable price_opts)
  {
    create(user);

    // Creates the directory and sets rnum before anything else reads outputdir_win.
    getOutputDir();
    setOrder(order);
    order.setFile(outputdir_win+"/"+getOutputFileName());

    // Must come before getIndexes, which reads price_opts to filter files.
    this.price_opts = price_opts;

    // Input size is the sum of the sizes of the filtered indexes and appears in the job info text.
    inputsize = 0;
    java.util.Vector indexes = getIndexes();
    for (java.util.Enumeration e=indexes.elements();e.hasMoreElements();)
    {
      Index ind = (Index)e.nextElement();
      inputsize += ind.getSize();
    }

    // Set of selected model names (values unused), used only to pick the matching services below.
    java.util.Hashtable modelnames = new java.util.Hashtable(5);
    for (java.util.Enumeration e=selection.getParams().elements();e.hasMoreElements();)
    {
      IServerModel model = (IServerModel)e.nextElement();
      modelnames.put(model.getModelName(),"");
    }

    // The order is stored as NOT CONFIRMED; executeOrder confirms it when the job runs.
    order.setStatus("NOT CONFIRMED");
    OrderDB.write(order);
    setInfo("delivery of order "+order.getOrderNo()+" (product="+product_name+", size="+inputsize+")");

    java.util.Hashtable services = ProductDB.getServices(product_name);
    Log.message("services of product "+product_name+"="+services);
    for (java.util.Enumeration e=services.keys();e.hasMoreElements();)
    {
      String model = (String)e.nextElement();

      // Registers the services of selected models plus the "*" catch-all service; services for
      // models outside the selection are skipped.
      if ((modelnames.get(model)==null) && (model.compareTo("*")!=0))
        continue;

      setService((String)services.get(model));
    }
  }

  /**
   * Lists the data files of the indexes that belong to this model and contain at least one of its
   * topics. The break adds a file only once even if the index holds several wanted topics.
   */
  private java.util.Vector getIndexFiles(IServerModel model, java.util.Vector indexes)
  {
    java.util.Vector files = new java.util.Vector(20);

    String mname = model.getModelName();
    for(java.util.Enumeration e = indexes.elements();e.hasMoreElements();)
    {
      Index ind = (Index)e.nextElement();
      if (mname.equals(ind.getModel()))
      {
        for (java.util.Enumeration en = model.getTopicNames();en.hasMoreElements();)
        {
          String topic = (String)en.nextElement();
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
   * Joins the model's topic names with commas, for example "A,B"; it returns "" when there are
   * none, and executeOrder then skips the model.
   */
  private String getTopics(IServerModel model)
  {
    String result = "";

    for(java.util.Enumeration e = model.getTopicNames();e.hasMoreElements();)
    {
      String topic = (String)e.nextElement();
      if (result.compareTo("")==0)
        result = topic;
      else
        result += ","+topic;
    }

    return result;
  }

  /**
   * Appends a pool-relative path such as "roads/tile1.itf" unless it is already listed (ignoring
   * case) or the file is missing from the pool directory.
   */
  private void addFile(java.util.Vector files, String file)
  {
    // check, if file is already in files list
    for (int i=0;i<files.size();i++)
    {
      String fname = ((String)files.elementAt(i)).toLowerCase();
      if (fname.equals(file.toLowerCase()))
        return;
    }

    if (FileUtil.fileExists(ConfigDB.getPoolDir()+"/"+file))
      files.addElement(file);
  }

  /**
   * Adds the model's data files to the shared list and records them in data.txt. With data info
   * BRIEF only a running number is logged instead of the name.
   */
  private void addModelFiles(IServerModel model,
                             java.util.Vector indexes,
                             java.util.Vector files)
  {
    String mname = model.getModelName();

    writelnData("input files from model " + mname);

    boolean files_found = false;
    java.util.Vector indexfiles = getIndexFiles(model,indexes);
    int findex = 0;
    for (java.util.Enumeration e=indexfiles.elements();e.hasMoreElements();)
    {
      // findex and files_found count every index file, including ones addFile skipped as
      // duplicates or missing.
      findex++;
      String fname = (String)e.nextElement();
      String fname2 = ConfigDB.getPoolDir()+"/"+mname+"/"+fname;
      addFile(files,mname+"/"+fname);
      if (ConfigDB.getDataInfo().equals("BRIEF"))
        writelnData("   file "+findex+" last uploaded on "+FileUtil.getDateString(fname2));
      else
        writelnData("   "+fname+" last uploaded on "+FileUtil.getDateString(fname2));
      files_found = true;
    }

    if (!files_found)
      writelnData("   no files found");
  }

  /**
   * Runs one conversion service and returns its status, or 1 if files.dat cannot be written or no
   * service entry exists. The input file list is written to files.dat in the job temp directory,
   * one path per line. Then options are rebuilt and extended with the input file list, the topics
   * and, for per-model runs, the model.
   */
  private int executeService(String mservice, String mname, String topics,
                             java.util.Vector selected_files)
  {
    String pfile = getTempDir()+"/files.dat";
    try
    {
      java.io.FileOutputStream out = new java.io.FileOutputStream(pfile);

      for (int i=0;i<selected_files.size();i++)
      {
        out.write(((String)selected_files.elementAt(i)+"\r\n").getBytes());
      }

      // add files from remote servers
      String[] rfiles = (new java.io.File(getTempDir()+"/remote")).list();
      if (rfiles!=null)
      {
        for (int i=0;i<rfiles.length;i++)
        {
          String rfile = rfiles[i].toLowerCase();
          if (rfile.endsWith(".itf"))
            out.write(("../temp/"+getId()+"/remote/"+rfile+"\r\n").getBytes());
        }
      }

      out.close();
    }
    catch (java.lang.Exception ex)
    {
      Log.error("unable to write to parameter file files.dat",ex);
      return 1;
    }

    // Rebuilding here drops entries left by the previous model's call, so per-model settings do
    // not carry over.
    prepareOptions();

    options.put("input_files",pfile);
    if (selected_files.size()==0)
      options.put("no_input_files","");
    options.put("topics",topics);

    Object service = null;
    if (mname!=null)
    {
      // The model definition path is <model dir>/<model name>.ili.
      options.put("model",ConfigDB.getModelDir()+"/"+mname+".ili");
      options.put("model_name",mname);
      // A null mname means the single multi-model run, which uses the "*" entry of the product's
      // services.
      service = order.getProduct().getServices().get(mname);
    }
    else
      service = order.getProduct().getServices().get("*");

    if (service!=null)
    {
      // A non-String service value is a table of extra options merged into options; the service
      // actually run is always mservice.
      if (!(service instanceof String))
      {
        java.util.Hashtable serviceMap = ((java.util.Hashtable)service);
        Util.mergeHashtables(options,serviceMap); // use service options from table
      }
      return ICSServerDB.executeService(this,mservice,getUser(),options);
    }
    else
    {
      Log.error("no service found for model "+mname);
      return 1;
    }
  }

  /**
   * Copies the model's side files into the output directory so they end up in the zip. Files
   * qualify when their base name equals the lowercased model name and their extension is not ili:
   * for model "Roads", roads.pdf is copied and roads.ili is not.
   */
  private void copyMetaInfo(String mname)
  {
    String modelDir = ConfigDB.getModelDir();
    java.io.File modelDirFile = new java.io.File(modelDir);
    if (modelDirFile==null)
      return;

    String files[] = modelDirFile.list();
    for (int i=0;i<files.length;i++)
    {
      if ((FileUtil.getExtension(files[i]).compareTo("ili")!=0) &&
          (FileUtil.getFileName(files[i]).equals(mname.toLowerCase())))
        FileUtil.copyFile(modelDir+"/"+files[i],outputdir_win);
    }
  }

  /**
   * Places a copy of this order on a remote data server for the files that server owns, and stores
   * the remote order number as ORDERNO in the data server table. It throws if PRODUCT is not
   * configured or the remote product is not offered to this login.
   */
  private void sendRemoteOrder(java.util.Hashtable data_server) throws Exception
  {
    String server = (String)data_server.get("SERVER");
    if (!httpOrHttps(server))
    {
      int index = server.indexOf(":");
      if (index==-1)
        server = "http://"+server+":3501";
      else if (index>0)
        server = "http://"+server;
    }
    ch.tormelia.service.geoshop.client.ClientSession session =
      new ch.tormelia.service.geoshop.client.ClientSession();
    session.connect(server,(String)data_server.get("USER"),(String)data_server.get("PASSWORD"),"geoshop");

    String product_name = (String)data_server.get("PRODUCT");
    if (product_name==null)
      throw new java.lang.Exception("PRODUCT has to be defined for data_server "+server);

    java.util.Vector products = session.getProducts();
    IServerProduct remoteProduct = null;
    for (java.util.Enumeration em1=products.elements();em1.hasMoreElements();)
    {
      IServerProduct candidate = (IServerProduct)em1.nextElement();
      if (candidate.getName().equals(product_name))
      {
        remoteProduct = candidate;
        break;
      }
    }
    if (remoteProduct==null)
      throw new java.lang.Exception("no privilege found for product "+product_name);
    // As in setOrder, the rectangle is sent only when the order has no explicit file list.
    if (order.getProduct().getFiles().size()==0)
      remoteProduct.setRange(order.getProduct().getMinX(),order.getProduct().getMinY(),
                             order.getProduct().getMaxX(),order.getProduct().getMaxY());

    // Maps remote display names to remote model names. Local models are matched by their model
    // name against remote display names and renamed on a copy; unmatched models are left out of
    // the remote order.
    java.util.Hashtable mmapping = new java.util.Hashtable(remoteProduct.getModels().size());
    for (int i=0; i<remoteProduct.getModels().size(); i++) {
    	IServerModel remoteModel = (IServerModel)remoteProduct.getModels().elementAt(i);
    	mmapping.put(remoteModel.getDisplayName(), remoteModel.getModelName());
    }
    java.util.Vector mselection = new java.util.Vector(order.getProduct().getModels().size());
    for (int i=0; i<order.getProduct().getModels().size(); i++)
    {
      IServerModel model = new IServerModel((IServerModel)order.getProduct().getModels().elementAt(i));
      if (mmapping.get(model.getModelName()) != null) {
      	model.setModelName((String)mmapping.get(model.getModelName()));
        mselection.add(model);
      }
    }
    remoteProduct.setModels(mselection);

    // The remote order keeps the raw SERVER value, not the normalized URL.
    IServerOrder newOrder = new IServerOrder(order);
    newOrder.setServer((String)data_server.get("SERVER"));
    newOrder.setProduct(remoteProduct);
    // The remote product's params get the local params merged in, email turned off, the portal
    // order number added and output removed.
    java.util.Hashtable productParams = remoteProduct.getParams();
    Util.mergeHashtables(productParams,order.getProduct().getParams());
    productParams.put("send_email","off");
    productParams.put("portal_orderno",""+order.getOrderNo());
    productParams.remove("output");

    // Files prefixed "<name>_" belong to this server and are sent without that prefix: with NAME
    // "Bern", "roads/bern_tile1.itf" becomes "roads/tile1.itf".
    String data_server_prefix = ((String)data_server.get("NAME")+"_").toLowerCase();
    java.util.Vector files = new java.util.Vector(10);
    java.util.Vector productFiles = order.getProduct().getFiles();
    for (int i=0;i<productFiles.size();i++)
    {
      String f = (String)productFiles.elementAt(i);
      int ind = f.indexOf("/");
      String model = f.substring(0,ind);
      // only the files of this data server
      if (!f.substring(ind+1).toLowerCase().startsWith(data_server_prefix)) continue;
      String fname = f.substring(ind+1+data_server_prefix.length());
      files.add(model+"/"+fname);
    }
    remoteProduct.setFiles(files);

    // The remote order is placed under the local job's user and that user's definition.
    IServerUser user = UserDB.getUser(getUser());
    newOrder.setUserDef(user);
    newOrder.setUser(user.getName());

    // The data server prefix is stripped from selection_prefix unless LOCAL is set to a value
    // other than OFF.
    if (productParams.get("selection_prefix")!=null && (data_server.get("LOCAL")==null || data_server.get("LOCAL").equals("OFF")))
    {
      String selection_prefix = ((String)productParams.get("selection_prefix")).toLowerCase();
      if (selection_prefix.startsWith(data_server_prefix))
        productParams.put("selection_prefix",selection_prefix.substring(data_server_prefix.length()));
    }

    // Only user preferences whose keys start with "price." are passed to the remote product's
    // params.
    Hashtable preferences = user.getPreferences();
    for (java.util.Enumeration e=preferences.keys();e.hasMoreElements();)
    {
      String key = (String)e.nextElement();
      if (!key.startsWith("price."))
        continue;
      newOrder.getProduct().getParams().put(key,preferences.get(key));
    }

    // calculate order price
    session.calculatePrice(newOrder);

    // The remote price is calculated first; sendOrder's return value is stored as ORDERNO for
    // waitRemoteOrder, deleteRemoteOrder and the log.
    data_server.put("ORDERNO",new Integer(session.sendOrder(newOrder)));

    session.disconnect();
  }

  /**
   * Polls one remote order. It returns null while the order is pending and the download URL once
   * it is DELIVERED, and throws when it is STOPPED. For file "C:\shop\download\123\order.zip" the
   * URL is the server plus "/download/123/order.zip".
   */
  private String waitRemoteOrder(java.util.Hashtable data_server) throws Exception
  {
    String server = (String)data_server.get("SERVER");
    if (!httpOrHttps(server))
    {
      int index = server.indexOf(":");
      if (index==-1)
        server = "http://"+server+":3501";
      else if (index>0)
        server = "http://"+server;
    }
    ch.tormelia.service.geoshop.client.ClientSession session =
      new ch.tormelia.service.geoshop.client.ClientSession();
    session.connect(server,(String)data_server.get("USER"),(String)data_server.get("PASSWORD"),"geoshop");

    int orderno = ((Integer)data_server.get("ORDERNO")).intValue();
    IServerOrder remoteOrder = session.getOrder(orderno);

    session.disconnect();

    String url = null;
    if (remoteOrder.getStatus().equals("DELIVERED"))
    {
      String file = remoteOrder.getFile().replace('\\','/');
      url =  server+file.substring(file.indexOf("/download/"));
    }
    else if (remoteOrder.getStatus().equals("STOPPED"))
      throw new java.lang.Exception("remote order stopped");

    return url;
  }

  /**
   * Copies exactly Content-Length bytes in reads of at most 200000 and stops early when a read
   * returns no data. The rate divides by at least one second, so 5000000 bytes in 0.4 s is logged
   * as 5000000 bytes/second.
   */
  private void downloadRemoteOrder(java.util.Hashtable data_server, String url, String oname) throws Exception
  {
    java.io.FileOutputStream out = new java.io.FileOutputStream(oname);
    
    long start_time = System.currentTimeMillis();
    
    java.net.URL remoteUrl = new java.net.URL(url);
    java.net.URLConnection connection = remoteUrl.openConnection();
    java.io.InputStream input = connection.getInputStream();
    
    int length = connection.getContentLength();
    int lengthr = 0;
    
    int buffer_size = 200000;
    byte[] buffer = new byte[buffer_size];
        
    appendToLog("   content length of download is "+length+" bytes");
    
    while ((length-lengthr)>0)
    {
      int rest = length-lengthr;
      int bytesRead = -1;
      if (rest >= buffer_size)
        bytesRead = input.read(buffer,0,buffer_size);
      else
        bytesRead = input.read(buffer,0,rest);
      if (bytesRead <= 0)
        break;
      out.write(buffer,0,bytesRead);
      out.flush();
      lengthr += bytesRead;
    }
        
    input.close();
    out.close();
    
    int time = (int)((System.currentTimeMillis()-start_time)/1000);  
    if (time <= 0) time = 1;
              
    appendToLog("   downloaded in "+time+" seconds at "+(length/time)+" bytes/second.");
  }

  /**
   * Opens an order-admin session to the data server, deletes the remote order by number and
   * disconnects.
   */
  private void deleteRemoteOrder(java.util.Hashtable data_server, int orderno) throws Exception
  {
    String server = (String)data_server.get("SERVER");
    if (!httpOrHttps(server))
    {
      int index = server.indexOf(":");
      if (index==-1)
        server = "http://"+server+":3501";
      else if (index>0)
        server = "http://"+server;
    }
    ch.tormelia.service.geoshop.order.OrderSession session =
      new ch.tormelia.service.geoshop.order.OrderSession();
    session.connect(server,(String)data_server.get("USER"),(String)data_server.get("PASSWORD"));

    ch.tormelia.service.geoshop.order.OrderAdmin.deleteOrder(orderno);

    session.disconnect();
  }

  /**
   * Unpacks a remote result into temp/remote_<name> and copies its data files into the shared
   * temp/remote directory. Administrative files (deliver.html, confirm.html, price.txt, order.gif)
   * and .ili files are skipped. Other names get a "<name>_" prefix unless they already have it, so
   * for server "bern", "tile1.itf" becomes "bern_tile1.itf". The remote_<name> directory stays
   * behind and marks the server as already loaded.
   */
  private void unzipRemoteOrder(String data_server, String zipfile) throws Exception
  {
    String output_dir_remote = getTempDir()+"/remote";
    FileUtil.createDirectory(output_dir_remote);

    String output_dir = getTempDir()+"/remote_"+data_server;
    FileUtil.createDirectory(output_dir);

    ZIP.unzip(zipfile,output_dir);

    java.io.File dir = new java.io.File(output_dir);
    String[] files = dir.list();
    if (files==null)
      return;

    // copy files
    for (int i=0;i<files.length;i++)
    {
      String file = files[i].toLowerCase();
      if ((file.equals("deliver.html")) || (file.equals("confirm.html")) ||
          (file.equals("price.txt")) || (file.equals("order.gif")) ||
          (file.endsWith(".ili")))
        continue;

      if (file.startsWith(data_server+"_"))
      {
        FileUtil.copyFile(output_dir+"/"+file,output_dir_remote+"/"+file);
      }
      else
        FileUtil.copyFile(output_dir+"/"+file,output_dir_remote+"/"+data_server+"_"+file);
    }
  }

  /**
   * Fetches the parts of the order held on remote data servers in three phases. It finds the
   * servers from the index file names, sends one order to each, then polls until every order is
   * delivered or has failed. It returns false if any server fails, a download does not name this
   * job's zip, or the job is stopped.
   */
  private boolean processRemoteOrders()
  {
    java.util.Vector indexes = getIndexes();

    boolean status = true;
    data_servers = new java.util.Vector(10);

    java.util.Hashtable download_servers = new java.util.Hashtable(10);
    for (int i=0;i<indexes.size();i++)
    {
      Index ind = (Index)indexes.elementAt(i);
      String fname = ind.getDataFile();
      // The text before the first '_' names the data server: "bern_tile1.itf" looks up "bern"; a
      // leading '_' is not taken as a prefix.
      if (fname.indexOf("_")>0)
      {
        String user = fname.substring(0,fname.indexOf("_"));
        java.util.Hashtable data_server = ConfigDB.getDataServer(user);
        if (data_server!=null)
        {
          // Several files of the same server yield one entry, compared by NAME.
          for (int j=0;j<data_servers.size();j++)
          {
            java.util.Hashtable existing = (java.util.Hashtable)data_servers.elementAt(j);
            if (existing.get("NAME").equals(data_server.get("NAME")))
            {
              data_server = null;
              break;
            }
          }

          if (data_server!=null)
          {
            String output_dir = getTempDir()+"/remote_"+data_server.get("NAME");
            // An existing remote_<name> directory means a previous run already fetched this
            // server, so no new order is sent.
            if (FileUtil.directoryExists(output_dir))
              download_servers.put(data_server,data_server);
            else
              data_servers.add(data_server);
          }
        }
      }
    }

    for (java.util.Enumeration e = download_servers.elements();e.hasMoreElements();)
    {
      java.util.Hashtable download_server = (java.util.Hashtable)e.nextElement();
      appendToLog("data from server "+download_server.get("NAME")+" already loaded.");
    }

    java.util.Vector send_servers = new java.util.Vector(10);
    // send orders to remote data servers
    for (int k=0;k<data_servers.size();k++)
    {
      java.util.Hashtable data_server = (java.util.Hashtable)data_servers.elementAt(k);
      try
      {
        sendRemoteOrder(data_server);
        appendToLog("remote order "+data_server.get("ORDERNO")+" started on data server "+
                    data_server.get("NAME")+".");
        send_servers.add(data_server);
      }
      catch (java.lang.Exception ex)
      {
        appendToLog("unable to execute product "+order.getProduct().getName()+" on remote server "+
                    data_server.get("SERVER")+" "+ex.toString());
        ex.printStackTrace();
        status = false;
      }
    }
    // Only servers whose order was sent stay in the list; send failures already set status to
    // false.
    data_servers = send_servers;

    java.util.Vector active_data_servers = null;
    // wait for completion of remote orders
    while (data_servers.size()>0)
    {
      active_data_servers = new java.util.Vector(data_servers.size());
      for (int k=0;k<data_servers.size();k++)
      {
        java.util.Hashtable data_server = (java.util.Hashtable)data_servers.elementAt(k);
        try
        {
          // Sleeps 5 s before polling each server, so one round over n servers takes at least 5n
          // seconds; a stop is noticed only after the sleep.
          Thread.sleep(5000); // 5 sec.
          if (stopped)
          {
            appendToLog("job stopped by admin.");
            return false;
          }
          String url = waitRemoteOrder(data_server);
          if (url==null)
          {
            active_data_servers.add(data_server);
            continue;
          }
          // The delivered file must end with this job's zip name, otherwise the whole remote phase
          // returns false.
          if (!url.toLowerCase().endsWith(getOutputFileName()))
          {
            return false;
          }

          if (!httpOrHttps(url))
            url = "http://"+url;
          // Every server downloads into the same remote.zip, which is deleted after unzipping
          // before the next server is handled.
          String oname = getTempDir()+"/remote.zip";
          appendToLog("downloading remote order "+data_server.get("ORDERNO")+" from data server "+data_server.get("NAME")+
                      " at "+url+" ...");
          downloadRemoteOrder(data_server,url,oname);
          appendToLog("download done.");
          unzipRemoteOrder((String)data_server.get("NAME"),oname);
          FileUtil.deleteFile(oname);
          appendToLog("remote order "+data_server.get("ORDERNO")+" executed on data server "+data_server.get("NAME")+".");
        }
        catch (java.lang.Exception ex)
        {
          appendToLog("unable to execute product "+order.getProduct().getName()+" on remote server "+
                      data_server.get("SERVER")+" "+ex.toString());
          ex.printStackTrace();
          status = false;
        }
        // Runs after a download or a failure, but not for pending orders, which leave the try
        // block by continue. DELETE_REMOTE_ORDER defaults to ON, and errors are ignored.
        try
        {
          int orderno = ((Integer)data_server.get("ORDERNO")).intValue();
          if (ConfigDB.getOptionNVL("DELETE_REMOTE_ORDER","ON").equals("ON"))
            deleteRemoteOrder(data_server,orderno);
        }
        catch (java.lang.Exception ex)
        {
        }
      }
      // Servers that delivered or failed drop out; the loop ends when none remain pending.
      data_servers = active_data_servers;
    }

    return status;
  }

  /**
   * Confirms the order if needed, marks it PROCESSING, fetches the remote parts, then runs the
   * services. With a "*" service, all models feed one file list and a single run with the joined
   * topics: models A(t1,t2) and B(t3) give one call with "t1,t2,t3". Otherwise each model with its
   * own service runs separately with its own topics, and the loop stops at the first non-zero
   * status.
   */
  private int executeOrder()
  {
    // A job restored with a CONFIRMED order skips the confirmation and its email.
    if (order.getStatus().equals("NOT CONFIRMED"))
    {
      if (!confirmOrder())
        return 1;
    }

    int status = 0;

    order.setStatus("PROCESSING");
    OrderDB.update(order);

    if (!processRemoteOrders())
      return 1;

    java.util.Vector models = selection.getParams();

    data = null;
    try
    {
      // data.txt is written unless data info is OFF; an open error leaves data null, and
      // writelnData then writes nothing.
      if (!ConfigDB.getDataInfo().equals("OFF"))
        data = new java.io.FileOutputStream(outputdir_win+"/data.txt");
    }
    catch (Exception ex)
    {
    }

    java.util.Vector indexes = getIndexes();
    java.util.Vector selected_files = null;

    java.util.Hashtable services = ProductDB.getServices(product_name);
    String mservice = (String)services.get("*");
    boolean multi_service = mservice!=null;

    String topics = "";

    if (multi_service)
      selected_files = new java.util.Vector(200);

    for(java.util.Enumeration e = models.elements();e.hasMoreElements();)
    {
      IServerModel model = (IServerModel)e.nextElement();

      String modelTopics = getTopics(model);
      // Models without topics are skipped entirely: no side files, no file list, no service run.
      if (modelTopics.compareTo("")==0)
        continue;

      String mname = model.getModelName();

      copyMetaInfo(mname);

      // In per-model mode each model starts a fresh list; in multi mode the list accumulates
      // across models.
      if (!multi_service)
        selected_files = new java.util.Vector(200);

      // get all files which belong to indexes of this model
      addModelFiles(model,indexes,selected_files);

      if (topics.compareTo("")==0)
        topics = ""+modelTopics;
      else
        topics += ","+modelTopics;

      // execute service for this model
      if (!multi_service)
      {
        mservice = (String)services.get(mname);
        // A model without its own service still appears in data.txt and the topic list but is not
        // run.
        if (mservice==null)
          continue;

        status = executeService(mservice,mname,modelTopics,selected_files);

        if (status!=0)
          break;
      }
    }

    if (multi_service)
      status = executeService(mservice,null,topics,selected_files);

    if (data!=null)
    {
      try
      {
        data.close();
      }
      catch (Exception ex)
      {
      }
    }

    return status;
  }

  /**
   * Coordinates are cast to long, which cuts off the fraction toward zero: 600000.7 becomes
   * 600000, giving e.g. "600000/200000".
   */
  private String getMinRange()
  {
    return ""+(long)selection.getMinX()+"/"+(long)selection.getMinY();
  }

  private String getMaxRange()
  {
    return ""+(long)selection.getMaxX()+"/"+(long)selection.getMaxY();
  }

  /**
   * Formats a model as its display name with its topics in brackets, such as "Roads(A,B)".
   */
  private String modelToString(IServerModel model)
  {
    String result = "";

    java.util.Enumeration en = model.getTopicNames();
    while (en.hasMoreElements())
    {
      String topic = (String)en.nextElement();
      if (result.compareTo("")==0)
        result = topic;
      else
        result += ","+topic;
    }

    return model.getDisplayName()+"("+result+")";
  }

  /**
   * Joins all selected models for the templates' topics field, e.g. "Roads(A,B),Rivers(C)".
   */
  private String topicsToString()
  {
    java.util.Vector models = selection.getParams();
    String result = "";

    for (java.util.Enumeration e1=models.elements();e1.hasMoreElements();)
    {
      IServerModel model = (IServerModel)e1.nextElement();

      String modelText = modelToString(model);

      if (result.compareTo("")==0)
        result = modelText;
      else
        result += ","+modelText;
    }

    return result;
  }

  // copy result files to network directory
  private void copyNTFS()
  {
    // params is null only when setOrder stopped early on an unknown product.
    if (params==null)
      return;

    // output_zip takes precedence: only the zip is copied there and the output parameter is
    // ignored.
    String output_zip = (String)params.get("output_zip");
    if (output_zip!=null)
    {
      FileUtil.copyFile(outputdir_win+"/"+getOutputFileName(),output_zip);
      return;
    }

    String output = (String)params.get("output");
    if (output==null)
      return;

    java.io.File dir = new java.io.File(outputdir_win);
    String[] files = dir.list();
    if (files==null)
      return;

    String output_filter = (String)params.get("output_filter");

    for (int i=0;i<files.length;i++)
    {
      // The zip is skipped; other files are copied only if their lowercased name matches
      // output_filter.
      if (files[i].toLowerCase().compareTo(getOutputFileName())==0)
        continue; // do not copy the order zip file
      if (!StringUtil.matchesWithWildcards(files[i].toLowerCase(),output_filter))
        continue;

      FileUtil.copyFile(outputdir_win+"/"+files[i],output);
    }
  }

  // copy result files to ftp server
  private void copyFTP()
  {
    // Uploads results to the FTP server named by ftp_server, which is required; FTP errors are
    // logged and do not affect the delivery status.
    if (params==null)
      return;

    String ftp_server  = (String)params.get("ftp_server");
    if (ftp_server==null)
      return;

    String ftp_user  = (String)params.get("ftp_user");
    // The password comes from ftp_password, then ftp_passwd, then the order.email preference of
    // the FTP user in UserDB; without any of these nothing is sent.
    if (ftp_user==null)
      ftp_user = "anonymous";
    String ftp_password = (String)params.get("ftp_password");
    if (ftp_password==null)
      ftp_password = (String)params.get("ftp_passwd");
    if (ftp_password==null)
    {
      IServerUser user = UserDB.getUser(ftp_user);
      ftp_password = (String)user.getPreference("order.email");
      if (ftp_password==null)
        return;
    }

    String ftp_dir  = (String)params.get("ftp_dir");
    String ftp_file  = (String)params.get("ftp_file");

    String output_filter = (String)params.get("output_filter");

    java.io.File dir = new java.io.File(outputdir_win);
    String[] files = dir.list();
    if (files==null)
      return;

    boolean ftp_binary = true;
    // Any ftp_mode other than "bin" selects non-binary transfer; binary is the default.
    if ((params.get("ftp_mode")!=null) && (!((String)params.get("ftp_mode")).equals("bin")))
      ftp_binary = false;

    boolean ftp_passive_mode = true;
    // Passive mode is on by default and is turned off by any ftp_passive_mode value other than
    // "on".
    if ((params.get("ftp_passive_mode")!=null) && (!((String)params.get("ftp_passive_mode")).toLowerCase().equals("on")))
      ftp_passive_mode = false;

    int ftp_port = 21;
    if (params.get("ftp_port")!=null)
      ftp_port = Integer.parseInt((String)params.get("ftp_port"));

    boolean ftp_mkdir = false;
    if ((params.get("ftp_mkdir")!=null) && (((String)params.get("ftp_mkdir")).toLowerCase().equals("on")))
      ftp_mkdir = true;

    boolean ftp_zip = false;
    if ((params.get("ftp_zip")!=null) && (((String)params.get("ftp_zip")).toLowerCase().equals("on")))
      ftp_zip = true;

    try
    {
      FTPClientProxy ftp = new ch.tormelia.net.FTPClientProxy();
      ftp.connect(ftp_server,ftp_port,ftp_user,ftp_password, ftp_passive_mode);
      ftp.setBinaryMode(ftp_binary);

      // With ftp_mkdir on, files go into a new remote subdirectory named after rnum and ftp_dir is
      // ignored.
      if (ftp_mkdir)
      {
        ftp.makeRemoteDir(""+rnum);
        ftp.changeRemoteDir(""+rnum);
      }
      else
      {
        if (ftp_dir!=null)
          ftp.changeRemoteDir(ftp_dir);
      }

      // With ftp_zip on, only the zip is sent; otherwise each filtered file except the zip is
      // sent.
      if (ftp_zip)
        ftp.send(outputdir_win+"/"+getOutputFileName(),getOutputFileName());
      else
      {
        for (int i=0;i<files.length;i++)
        {
          if (files[i].toLowerCase().compareTo(getOutputFileName())==0)
            continue; // do not copy the order zip file
          if (!StringUtil.matchesWithWildcards(files[i].toLowerCase(),output_filter))
            continue;

          // With ftp_file set, every matching file is uploaded under that one remote name.
          if (ftp_file!=null)
            ftp.send(outputdir_win+"/"+files[i],ftp_file);
          else
            ftp.send(outputdir_win+"/"+files[i],files[i]);
        }
      }

      ftp.disconnect();
    }
    catch (java.lang.Exception ex)
    {
      Log.error("unable to send files by ftp",ex);
    }
  }

  /**
   * Empties the output directory except the zip and the order.gif and order.jpg images;
   * deliverOrder calls it after the copies are done.
   */
  private void deleteTempFiles()
  {
    java.io.File dir = new java.io.File(outputdir_win);
    String[] files = dir.list();
    if (files==null)
      return;

    for (int i=0;i<files.length;i++)
    {
      if ((files[i].toLowerCase().compareTo(getOutputFileName())==0) ||
          (files[i].toLowerCase().compareTo("order.gif")==0) ||
          (files[i].toLowerCase().compareTo("order.jpg")==0))
        continue;

      FileUtil.deleteFile(outputdir_win+"/"+files[i]);
    }
  }

  /**
   * download_dir_http overrides the configured base, giving e.g.
   * "<base>/567890123456789/order.zip".
   */
  public String getOrderURL()
  {
    if (params.get("download_dir_http")!=null)
      return (String)params.get("download_dir_http")+"/"+rnum+"/"+getOutputFileName();
    else
      return ConfigDB.getDownloadDirHTTP(order)+"/"+rnum+"/"+getOutputFileName();
  }

  /**
   * Unlike getOrderURL this always uses the configured base and ignores download_dir_http.
   */
  public String getOutputDirHTTP()
  {
    return ConfigDB.getDownloadDirHTTP(order)+"/"+rnum;
  }

  /**
   * Runs the on_sendorder script through ICS with the current options. It returns true when there
   * is no trigger or options have not been built yet, and false only when the script fails.
   */
  public boolean executeOnSendOrder()
  {
    if (on_sendorder==null)
      return true;

    if (options==null)
      return true;

    ICS ics = new ICS();
    ics.setOpts(options);
    ics.setOpt("script",on_sendorder);
    if (!ics.run())
    {
      Log.error("unable to execute on_sendorder trigger function "+on_sendorder);
      return false;
    }

    return true;
  }

  /**
   * Runs the pre_execute script through the service named in options. It needs options already
   * built by an earlier prepareOptions call and a "service" option; otherwise it returns 0 without
   * running anything.
   */
  private int executePreExecute()
  {
    if (pre_execute==null)
      return 0;

    if (options==null)
      return 0;

    String service = (String)options.get("service");
    if (service==null)
      return 0;

    options.put("script",pre_execute);
    return ICSServerDB.executeService(this,service,getUser(),options);
  }

  /**
   * Uses the options left by the last executeService call, so model, topics and input_files are
   * those of the last model run.
   */
  private int executePostExecute()
  {
    if (post_execute==null)
      return 0;

    if (options==null)
      return 0;

    String service = (String)options.get("service");
    if (service==null)
      return 0;

    options.put("script",post_execute);
    return ICSServerDB.executeService(this,service,getUser(),options);
  }

  /**
   * Builds the deliverable. It renders the delivery template, removes files not wanted in the zip
   * and zips the output directory. It then renders the template again for the email, emails it,
   * copies the results and clears the directory. It returns 1 only when the email fails, and in
   * that case the order is not marked DELIVERED.
   */
  private int deliverOrder()
  {
    java.util.Hashtable replacements = new java.util.Hashtable(100);

    String value;
    String name;
    java.util.Enumeration en = options.keys();
    while (en.hasMoreElements())
    {
      name = (String)en.nextElement();
      String type = (options.get(name)).getClass().getName().toUpperCase();
      if (type.indexOf("STRING")>=0)
      {
        value = (String)options.get(name);
        replacements.put("OPT."+name,value);
      }
    }

    replacements.put("orderno", ""+order.getOrderNo());
    // The days value in the template is the fixed text "3".
    replacements.put("days", "3");

    replacements.put("orderurl",getOrderURL());
    replacements.put("topics",topicsToString());
    replacements.put("range","" + getMinRange()+" .. "+getMaxRange());
    replacements.put("product",order.getProduct().getDisplayName());
    replacements.put("price","SFr. "+order.getPrice());

    String template = getParam("delivery_email_template");
    if (template==null)
    {
      template = "deliver_email";
      if (!FileUtil.fileExists(ConfigDB.getTemplateDir()+"/"+language+"/"+template))
        template = "deliver_email.html";
      if (!FileUtil.fileExists(ConfigDB.getTemplateDir()+"/"+language+"/"+template))
        template = "deliver_email.txt";
    }
    String inputfile = ConfigDB.getTemplateDir()+"/"+language+"/"+template;
    String outputfile = null;

    if (FileUtil.isHTMLFile(inputfile))
    {
      outputfile = outputdir_win+"/deliver.html";
      FilePreprocessor.processHTML(inputfile,outputfile,replacements);
    }
    else
    {
      outputfile = outputdir_win+"/deliver.txt";
      FilePreprocessor.process(inputfile,outputfile,replacements);
    }

    // Each *_IN_ZIP option defaults to OFF, which deletes that file before zipping; ON keeps it
    // inside the archive.
    if (ConfigDB.getOptionNVL("DELIVER_IN_ZIP","OFF").equals("OFF"))
    {
      String fname = outputdir_win+"/deliver.txt";
      if (FileUtil.fileExists(fname))
        FileUtil.deleteFile(fname);
      fname = outputdir_win+"/deliver.html";
      if (FileUtil.fileExists(fname))
        FileUtil.deleteFile(fname);
    }

    if (ConfigDB.getOptionNVL("CONFIRM_IN_ZIP","OFF").equals("OFF"))
    {
      String fname = outputdir_win+"/confirm.txt";
      if (FileUtil.fileExists(fname))
        FileUtil.deleteFile(fname);
      fname = outputdir_win+"/confirm.html";
      if (FileUtil.fileExists(fname))
        FileUtil.deleteFile(fname);
    }

    if (ConfigDB.getOptionNVL("PRICE_IN_ZIP","OFF").equals("OFF"))
    {
      String fname = outputdir_win+"/price.txt";
      if (FileUtil.fileExists(fname))
        FileUtil.deleteFile(fname);
    }

    if (ConfigDB.getOptionNVL("ORDERIMAGE_IN_ZIP","OFF").equals("OFF"))
    {
      String fname = outputdir_win+"/order.gif";
      if (FileUtil.fileExists(fname))
      FileUtil.deleteFile(fname);
    }

    if (ConfigDB.getOptionNVL("DATAINFO_IN_ZIP","OFF").equals("OFF"))
    {
      String fname = outputdir_win+"/data.txt";
      if (FileUtil.fileExists(fname))
      FileUtil.deleteFile(fname);
    }

    Log.message("zipping data files of job "+getId()+" ...");
    // Zips every file in the output directory into the order zip; the recorded size falls back to
    // 0 if it cannot be read.
    ZIP.zip(outputdir_win+"/*.*",outputdir_win+"/"+getOutputFileName());
    try
    {
      order.setSize(FileUtil.getFileSize(outputdir_win+"/"+getOutputFileName()));
    }
    catch (java.lang.Exception ex)
    {
      order.setSize(0);
    }

    // The delivery text is rendered again after zipping because the first copy may have been
    // deleted; the email uses this copy.
    if (FileUtil.isHTMLFile(inputfile))
    {
      outputfile = outputdir_win+"/deliver.html";
      FilePreprocessor.processHTML(inputfile,outputfile,replacements);
    }
    else
    {
      outputfile = outputdir_win+"/deliver.txt";
      FilePreprocessor.process(inputfile,outputfile,replacements);
    }

    if (order.getShipping()==1)
    {
      if (outputfile==null)
      {
        if (FileUtil.isHTMLFile(inputfile))
        {
          outputfile = outputdir_win+"/deliver.html";
          FilePreprocessor.processHTML(inputfile,outputfile,replacements);
        }
        else
        {
          outputfile = outputdir_win+"/deliver.txt";
          FilePreprocessor.process(inputfile,outputfile,replacements);
        }
      }

      if (send_email)
      {
        // send file via email to client
        String email = getParam("delivery_email");
        if (email==null)
          email = order.getEMail();
        if (!GeoShopServer.app.sendEMail(email,
                                         ConfigDB.getAppliName()+": order "+order.getOrderNo()+", delivery",
                                         outputfile))
          return 1;
      }
    }

    // delete files
    String fname = outputdir_win+"/confirm.txt";
    if (FileUtil.fileExists(fname))
      FileUtil.deleteFile(fname);
    fname = outputdir_win+"/confirm.html";
    if (FileUtil.fileExists(fname))
      FileUtil.deleteFile(fname);
    fname = outputdir_win+"/deliver.txt";
    if (FileUtil.fileExists(fname))
      FileUtil.deleteFile(fname);
    fname = outputdir_win+"/deliver.html";
    if (FileUtil.fileExists(fname))
      FileUtil.deleteFile(fname);
    if (!ConfigDB.getDataInfo().equals("OFF"))
    {
      fname = outputdir_win+"/data.txt";
      if (FileUtil.fileExists(fname))
        FileUtil.deleteFile(fname);
    }

    // The copies run after the zip exists and before deleteTempFiles, since they read from the
    // output directory.
    copyNTFS();
    copyFTP();

    deleteTempFiles();

    order.setStatus("DELIVERED");
    OrderDB.update(order);

    return 0;
  }

  /**
   * Last trigger; like the others it needs options and a "service" option and returns 0 when
   * either is missing.
   */
  private int executePostDownload()
  {
    if (post_download==null)
      return 0;

    if (options==null)
      return 0;

    String service = (String)options.get("service");
    if (service==null)
      return 0;

    options.put("script",post_download);
    return ICSServerDB.executeService(this,service,getUser(),options);
  }

  /**
   * Runs the steps in order, each only while status is 0, and returns the first non-zero code. A
   * stop during executeOrder returns TASK_ABORTED_BY_ADMIN without changing the order status. Any
   * other failure marks the order STOPPED.
   */
  public int execute()
  {
    // Cleared so that a stop from an earlier run does not abort this one.
    stopped = false;

    int status = 0;

    status = executePreExecute();

    if (status==0)
    {
      status = executeOrder();

      if (stopped)
        return Task.TASK_ABORTED_BY_ADMIN;
    }

    if (status==0)
      status = executePostExecute();

    if (status==0)
      status = deliverOrder();

    if (status==0)
      status = executePostDownload();

    if (status!=0)
      order.setStatus("STOPPED");

    return status;
  }

  /**
   * Cancels this order on every data server still pending and kills each registered ICS service,
   * ignoring errors from both. It then sets state 1, releases the servers and sets stopped last;
   * processRemoteOrders sees the flag after its current sleep.
   */
  public void stop()
  {
    Log.message("stopping job "+getId()+" ...");

    for (int i=0;i<data_servers.size();i++)
    {
      java.util.Hashtable data_server = (java.util.Hashtable)data_servers.elementAt(i);
      String server = (String)data_server.get("SERVER");
      String user = (String)data_server.get("USER");
      String password = (String)data_server.get("PASSWORD");

      try
      {
        ch.tormelia.service.geoshop.client.ClientSession session =
          new ch.tormelia.service.geoshop.client.ClientSession();
        session.connect(server,user,password,"geoshop");
        session.cancelPortalOrder(order.getOrderNo());
        session.disconnect();
      }
      catch (Exception ex)
      {
      }
    }

    java.util.Hashtable svs = getServices();
    for(java.util.Enumeration e=svs.elements();e.hasMoreElements();)
    {
      String server = (String)e.nextElement();
      try
      {
        new ch.tormelia.service.ics.client.ClientSession(GeoShopServer.app.getServerURLByName(server)).killService(server);
      }
      catch ( Exception ex )
      {
      }
    }

    setState(1);
    ICSServerDB.revokeServersFrom(this);

    Log.message("job "+getId()+" stopped.");

    stopped = true;
  }

  /**
   * Empty constructor for reading a job back from a stream; jobReadFrom sets all state.
   */
  public OrderJob(){
  };

  /**
   * Writes only rnum, the order and price_opts; every other field is rebuilt from them on reading.
   */
  public void jobWriteTo(SerialOutputStream output){
    output.write2("rnum",rnum);
    output.write2("order",order);
    output.write2("price_opts",price_opts);
  };

  /**
   * Reads name/value pairs until "}" or the end of the stream. setOrder rebuilds the
   * product-derived fields from the restored order.
   */
  public void jobReadFrom(SerialInputStream input) {
    String token;

    while ((token=input.readNextToken())!=null && token.compareTo("}")!=0)
    {
      if (token.compareTo("rnum")==0)
        rnum = (Long)input.read();
      else if (token.compareTo("order")==0)
        setOrder((IServerOrder)input.read());
      else if (token.compareTo("price_opts")==0)
        price_opts = (java.util.Hashtable)input.read();
    }

    // With rnum restored this only rebuilds the directory path; without it a fresh directory is
    // created.
    getOutputDir();
  };

}
