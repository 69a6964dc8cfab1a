/*
 * Defines a job that runs the configured ON_PORTAL_UPLOAD script for one file through an ICS
 * service. The constructor records the user, the file and the service name. execute builds an
 * option map from all configuration options plus the user, script, file and log path, then hands
 * it to ICSServerDB.executeService. The file name is the only job-specific state written and read
 * back by jobWriteTo and jobReadFrom.
 */
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Enumeration;
import java.util.Hashtable;

public class OnPortalUploadJob extends Job
{
  static final String ON_PORTAL_UPLOAD = "ON_PORTAL_UPLOAD";
  static final String ON_PORTAL_UPLOAD_SERVICE = "ON_PORTAL_UPLOAD_SERVICE";

  private String file = null;

  public OnPortalUploadJob (String user,String file)
  {
    create(user);

    this.file = file;

    // set appropriate service
    String service = ConfigDB.getOption(ON_PORTAL_UPLOAD_SERVICE);
    // Without the ON_PORTAL_UPLOAD_SERVICE option, the job falls back to the service named upload.
    if (service == null) service = "upload";
    setService(service);

    setInfo(ON_PORTAL_UPLOAD + " " + file);
  }

  public int execute ()
  {
    Hashtable services = getServices();

    Enumeration keys = services.keys();
    // The first key of the service table is taken as the service to run; on an empty Hashtable,
    // nextElement throws NoSuchElementException.
    String service = (String)keys.nextElement();

    String script = ConfigDB.getOption(ON_PORTAL_UPLOAD);
    if (script == null)
    {
      Log.error("GeoShopServer.ON_PORTAL_UPLOAD is not defined");
      return -1;
    }

    Map options = new Map(100);
    // The configuration options go in first, and user, script, file and log are put after the
    // merge.
    Util.mergeHashtables(options,ConfigDB.getOptions());

    options.put("user",getUser());
    options.put("script",script);
    options.put("file",file);
    options.put("log",getLogFile());

    return ICSServerDB.executeService(this,service,getUser(),options);
  }

  public void stop()
  {
    setState(1);
  }

  // implementation of abstract job

  public OnPortalUploadJob () {}

  public void jobWriteTo (SerialOutputStream o)
  {
    o.write2("file",file);
  }

  public void jobReadFrom (SerialInputStream i)
  {
    while(true)
    {
      String t = i.readNextToken();
      // Reading ends at end of input or at the closing brace; tokens other than file are ignored.
      if (t == null) break;
      if (t.compareTo("}") == 0) break;

      if (t.compareTo("file") == 0)
        file = (String)i.read();
    }
  }
}
