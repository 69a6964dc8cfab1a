import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerUser;

import java.util.Hashtable;
import java.util.Vector;

// The main purpose of this class is to upload information
// from a portal server to this server.
//
// All operations (except connect) require a valid session-id.
//

public class PortalImpl
{
  public static final int INVALID_USER_PASSWORD = 1000;   // passw/loginid wrong
  public static final int INSUFFICIENT_PRIVILEGE = 1001;  // not enough (upload) privilege for this op
  public static final int NO_ACTIVE_SESSION = 1002;       // session expired or illegal session id
  public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;  // no graphic view available
  public static final int INSUFFICIENT_ORDER_ARGUMENTS = 1004;

  public static final int INVALID_USER = 1005;
  public static final int INTERNAL_ERROR = 1006;


  private Request r;
  private Session s;
  private Vector arguments;
  private Vector results;
  private Hashtable env;

  public PortalImpl ()
  {
  }

  public void execute (Request r)
  {
    this.r = r;
    arguments = r.getArguments();
    env = r.getEnv();

    int reqid = r.getRequestId();
    long sessionid = r.getSessionId();

    s = Session.getSession(sessionid);

    if ((s == null) && (reqid != 0))
    {
      r.setError(NO_ACTIVE_SESSION,"no active session");
      return;
    }

    if (s != null) {
      s.touch();
    }

    switch(reqid)
    {
      case 0 : connect(); break;
      case 1 : disconnect(); break;
      case 2 : uploadFile(); break;
      default : r.setError(HTTPServer.INTERFACE_ERROR,"unknown or depricated function"); return;
    }

    r.setResults(results);
  }

  public void connect()
  {
    String user = (String)arguments.elementAt(0);
    String password = (String)arguments.elementAt(1);

    // connect session
    s = Session.connect(user,password);

    if (s == null)
    {
      String remote_host = (String)env.get("Remote-Host");
      if (remote_host != null) Log.security("remote host for portal request is " + remote_host);
      r.setError(INVALID_USER_PASSWORD,"invalid user/password");
      return;
    }

    // access user object
    IServerUser u = s.getUser();

    // check privilege
    if (!u.canUpload())
    {
      // this might indicate a security threat
      Log.security(u.getName() + " has no UPLOAD privilege");
      s.disconnect();
      r.setError(INSUFFICIENT_PRIVILEGE,"insufficient privilege");
      return;
    }

    // publish session id only
    results = new Vector(1);
    results.addElement(new Integer(s.getID()));

    Log.message("portal session opened for user " + u.getName() + " at " + (String)env.get("Remote-Host"));
  }

  public void disconnect()
  {
    // wrap up, invoke upload jobs
    UploadHelper.finishUpload(s);

    // disconnect session
    s.disconnect();

    // we are done
    Log.message("portal session closed for user " + s.getUser().getName() + " at " + (String)env.get("Remote-Host"));
  }

    public synchronized void uploadFile ()
    {

      String fname = (String)arguments.elementAt(0);
      byte[] buffer = (byte[])arguments.elementAt(1);
      UploadHelper.uploadFile(r, s, fname, buffer, true, new Hashtable(0));

    }

}
