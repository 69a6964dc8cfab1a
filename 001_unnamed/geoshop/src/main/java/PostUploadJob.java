/*
 * Runs up to three scripts on an uploaded file through ICSServerDB.executeFirstService: a
 * pre-upload script, the main script from sopt, and a post-upload script. The constructor records
 * the file size and copies the file into the job's temp directory. execute builds one shared
 * options map from sopt plus paths, user, prefix and server data, then runs the stages in order
 * and stops at the first non-zero status. Scripts given in sopt take precedence over the
 * PRE_UPLOAD and POST_UPLOAD configuration options. Format, input name and sopt are written and
 * read back, while options is rebuilt on every execute.
 */
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Hashtable;

public class PostUploadJob extends Job
{
  private String format = null;
  private String inputfile = null;
  /**
   * Per-upload settings; they supply service, script, pre_upload, post_upload and copy_log and are
   * merged into options.
   */
  private Hashtable sopt = null;
  /**
   * Built by setOptions; each stage overwrites its script entry before it runs.
   */
  private Map options = null;

  public PostUploadJob (String user,String format,String tdir,String inputfile,Hashtable sopt)
  {
    create(user);

    // set private data
    this.format = format;
    this.inputfile = inputfile;
    this.sopt = sopt;

    // save inputsize
    inputsize = FileUtil.getFileSize(tdir + "/" + inputfile);

    // copy inputfile to temp-directory
    FileUtil.copyFile(tdir + "/" + inputfile,getTempDir() + "/" + inputfile);

    // set appropriate service
    setService((String)sopt.get("service"));

    setInfo("post_upload " + format + " for " + inputfile + " (size=" + inputsize + ", description=" + getDescription(sopt) + ")");
  }

  private int executePreUpload ()
  {
    String pre_upload_script = (String)sopt.get("pre_upload");
    if (pre_upload_script == null) pre_upload_script = ConfigDB.getOption("PRE_UPLOAD");
    // When neither source gives a script, the stage is skipped with status 0.
    if (pre_upload_script == null) return 0;

    // options stays null until setOptions has run, which execute does before any stage.
    if (options == null) return 0;
    options.put("script",pre_upload_script);

    return ICSServerDB.executeFirstService(this,getUser(),options);
  }

  private void setOptions()
  {
    options = new Map(100);
    Util.mergeHashtables(options,sopt);

    String ifile = getTempDir() + "/" + inputfile;

    // Only itf input gets a model entry, which ITFUtil derives from the copied file.
    if (format.equals("itf")) options.put("model",ITFUtil.getModel(ifile));
    options.put("input",ifile);
    options.put("input_file",FileUtil.getFileName(inputfile));
    options.put("upload_dir",ConfigDB.getUploadDir(getUser()));
    options.put("input_dir",ConfigDB.getPoolDir());
    options.put("view_dir",ConfigDB.getLayersDir());
    options.put("user",getUser());
    
    
    IServerUser u = UserDB.getUser(getUser());
    // prefix is always set, falling back to an empty string when the user or the user's prefix is
    // missing.
    if (u!=null) {
    	if (u.getPrefix()!=null) {
    		options.put("prefix",u.getPrefix());
    	} else {
    		options.put("prefix","");
    	}
    } else {
    	options.put("prefix","");
    }

    // information about the server
    options.put("server",ConfigDB.getHost());
    options.put("server_port","" + ConfigDB.getHTTPPort());
    options.put("server_url",ConfigDB.getHostURL());
  }

  public int executeMain ()
  {
    // Reads the shared options, so setOptions must have run first.
    options.put("script",sopt.get("script"));

    return ICSServerDB.executeFirstService(this,getUser(),options);
  }

  private int executePostUpload()
  {
    String post_upload_script = (String)sopt.get("post_upload");
    if (post_upload_script == null)  post_upload_script = ConfigDB.getOption("POST_UPLOAD");
    if (post_upload_script == null) return 0;

    if (options == null) return 0;
    options.put("script",post_upload_script);

    return ICSServerDB.executeFirstService(this,getUser(),options);
  }

  public int execute ()
  {
    String copy_log = (String)sopt.get("copy_log");
    if (copy_log != null)
    {
      // A copy_log starting with / is taken relative to the root directory; e.g. /logs/a.log
      // becomes the root directory followed by /logs/a.log. Any other value is used as given.
      if (copy_log.startsWith("/"))
        setLogCopy(ConfigDB.getRootDir() + copy_log);
      else
        setLogCopy(copy_log);
    }

    // generate options from sopt & arguments
    setOptions();

    // run pre_upload_script
    int status = executePreUpload();

    // Status 0 means success: a failing pre-upload skips the main script, a failing main script
    // skips post-upload, and the failing status is returned.
    if (status == 0)
      status = executeMain();

    if (status == 0)
      status = executePostUpload();

    return status;
  }

  public void stop()
  {
    setState(1);
  }

  // implementation of abstract job

  public PostUploadJob () {}

  public void jobWriteTo (SerialOutputStream o)
  {
    o.write2("format",format);
    o.write2("input",inputfile);
    o.write2("sopt",sopt);
  }

  public void jobReadFrom (SerialInputStream i)
  {
    while(true)
    {
      String t = i.readNextToken();

      if (t == null) break;
      if (t.compareTo("}") == 0) break;
      if (t.compareTo("format") == 0)
        format = (String)i.read();
      else if (t.compareTo("input") == 0)
        inputfile = (String)i.read();
      else if (t.compareTo("sopt") == 0)
        sopt = (Hashtable)i.read();
    }
  }
}
