import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.service.geoshop.admin.AdminSession;

import java.util.Hashtable;
import java.util.Vector;

public class UploadImpl
{
  public static final int INVALID_USER_PASSWORD = 1000;
  public static final int INSUFFICIENT_PRIVILEGE = 1001;
  public static final int NO_ACTIVE_SESSION = 1002;
  public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;
  public static final int INSUFFICIENT_ORDER_ARGUMENTS = 1004;
  public static final int INVALID_USER = 1005;
  public static final int INTERNAL_ERROR = 1006;
  public static final int NETWORK_ERROR = 1007;

  private Request r;
  private Session s;
  private Vector arguments;
  private Vector results;
  private Hashtable env;

  // exposed functions
  // name, fct id
  // connect ("user/certificate","passwd/signature",client) -> session, User object
  // disconnect () -> OK/Error
  // uploadFile (fname, file) -> OK/Error
  // uploadFileWithOptions (fname, file, options) -> OK/Error

  //***********************************************************
  // execute
  //***********************************************************

  public void execute( Request r )
  {
    // check if we have an active session
    // if not, we ignore any subsequent request
    this.r = r;
    arguments = r.getArguments();
    env = r.getEnv();
    int reqid = r.getRequestId();
    long sessionid = r.getSessionId();
    // always valid requests
    s = Session.getSession( sessionid );
    if ( s == null && reqid != 0 )
    {
      r.setError( NO_ACTIVE_SESSION, "no active session" );
      return;
    }
    else if ( s != null )
      // touch session to indicate that we received a request
      s.touch();

    // execute function
    switch ( reqid )
    {
      case 0:
        // connect
        connect();
        break;
      case 1:
        // disconnect
        disconnect();
        break;
      case 2:
        // get file list
        getFiles();
        break;
      case 3:
        // upload file
        uploadFile();
        break;
      case 4:
        // delete file
        deleteFile();
        break;
      case 5:
        // reload file
        reloadFile();
        break;
      case 6:
        // upload file with special options
        uploadFileWithOptions();
        break;
      default:
        r.setError( HTTPServer.INTERFACE_ERROR, "unknown or depricated function" );
        return;
    } // switch

    // general return message handling for all functions
    r.setResults( results );
  } // execute




  //***********************************************************
  // connect
  //***********************************************************

  public void connect()
  {
    // get parameters
    String user = (String) arguments.elementAt( 0 );
    String password = (String) arguments.elementAt( 1 );
    String client = "all";
    if ( arguments.size() > 2 )
      client = (String) arguments.elementAt( 2 );

    // check user
    s = Session.connect( user, password );
    if ( s == null )
    {
      String remote_host = (String) env.get( "Remote-Host" );
      if ( remote_host != null )
        Log.security( "remote host for upload request is "+remote_host );

      r.setError( INVALID_USER_PASSWORD, "invalid user/password" );
      return;
    } // if invalid user and/or password

    // if user does not have proper privileges, return
    IServerUser u = s.getUser();
	if ( !u.canUpload() )
	{
	  // disconnect
	  Log.security( u.getName()+" has no upload_* privilege" );
      s.disconnect();
      r.setError( INSUFFICIENT_PRIVILEGE, "insufficient privilege" );
      return;
    } // if ...

    // build result
    results = new Vector( 2 );
    results.addElement( new Integer(s.getID()) );
    results.addElement( u );
    Log.message( "upload session opened for user "+u.getName()+" at "+(String)env.get("Remote-Host")+"/"+client );
  } // connect




  //***********************************************************
  // disconnect
  //***********************************************************

  public void disconnect()
  {
    // drop session
    UploadHelper.finishUpload( s );
    s.disconnect();
    Log.message( "upload session closed for user "+s.getUser().getName()+" at "+(String)env.get("Remote-Host") );
  } // disconnect




  //***********************************************************
  // getFiles
  //***********************************************************

  public void getFiles()
  {
    // get parameters
    String model = (String) arguments.elementAt( 0 );

    // get prefix
    String prefix = s.getUser().getPrefix();
    if ( prefix == null )
    {
      results = DataIndex.getFiles2( model );
      return;
    } // if no prefix
    else
      prefix = prefix.toLowerCase();

    // get all uploaded files
    Vector fs = DataIndex.getFiles2( model );
    // compile output list
    results = new Vector( fs.size() );
    Vector finfo;
    String fname;
    for ( int i=0; i<fs.size(); i++ )
    {
      finfo = (Vector) fs.elementAt( i );
      fname = (String) finfo.elementAt( 0 );
      if ( fname.toLowerCase().startsWith(prefix) )
        results.add( finfo );
    } // for all files
  } // getFiles




  //***********************************************************
  // deleteFile
  //***********************************************************

  public void deleteFile()
  {
    // get parameters
    String model = (String) arguments.elementAt( 0 );
    String file = (String) arguments.elementAt( 1 );
    // prefix
    IServerUser u = s.getUser();
    String user = u.getName();
    String prefix = u.getPrefix();

    if ( prefix != null && file.toLowerCase().startsWith(prefix.toLowerCase())==false )
      file = prefix + file;

    Log.message( "delete file "+model+":"+file );

    // check if user has upload_MODEL privilege
    if ( u.hasAdminPrivilege()==false && u.hasPrivilege("upload_"+model)==false )
    {
      // send an error back
      String message = "user "+user+" has no privilege to delete "+model+":"+file;
      r.setError( INSUFFICIENT_PRIVILEGE, message );
      Log.security( message );
      return;
    } // if no privileges

    // try to delete on remote server first
    String portal_server = PortalServer.getPortalServer( model );
    if ( portal_server != null )
    {
      if ( portal_server.startsWith("http://") == false )
      {
        int index = portal_server.indexOf( ":" );
        if ( index == -1 )
          portal_server = "http://" +portal_server+ ":3501";
        else if ( index > 0 )
          portal_server = "http://" +portal_server;
      } // if portal server incomplete
      String portal_user = PortalServer.getPortalUser();
      String portal_password = PortalServer.getPortalPassword();
      try
      {
        AdminSession as = new AdminSession();
        as.connect( portal_server, portal_user, portal_password );
        as.deleteFile( model, file );
        as.disconnect();
      } // try
      catch ( Exception e )
      {
        // send an error back
        String message = "can not delete "+model+":"+file+" on remote server";
        r.setError( 1002, message );
        Log.error( message );
        return;
      } // catch
    } // if portal server defined for model

    // if DELETE_JOBS==ON -> for all DeleteJobs found with on_upload, add a new DeleteJob
    // to the JobQueue for each found
    if ( ConfigDB.getOptionNVL("DELETE_JOBS","ON").equals("ON") )
    {
      Vector sopts = FormatDB.getJobOptions( "itf", "on_upload", user, FileUtil.getFileName(file), model );
      if ( sopts != null )
      {
        Hashtable sopt;
        for ( int i=0; i<sopts.size(); i++ )
        {
          sopt = (Hashtable) sopts.elementAt( i );
          JobQueue.addJob( new DeleteJob(user,model,file,sopt) );
        } // for all delete jobs
      } // if there are on_upload jobs defined

      sopts = FormatDB.getJobOptions( "itf", "post_upload", user, FileUtil.getFileName(file), model );
      if ( sopts != null )
      {
        Hashtable sopt;
        for ( int i=0; i<sopts.size(); i++ )
        {
          sopt = (Hashtable) sopts.elementAt( i );
          JobQueue.addJob( new DeleteJob(user,model,file,sopt) );
        } // for all delete jobs
      } // if there are post_upload jobs defined
    } // if DELETE_JOBS==ON

    // remove file from store
    DataIndex.delete( model, file );
  } // deleteFile




  //***********************************************************
  // reloadFile
  //***********************************************************

  public void reloadFile()
  {
    // get parameters
    String model = (String) arguments.elementAt( 0 );
    String file = (String) arguments.elementAt( 1 );
    // prefix
    IServerUser u = s.getUser();
    String prefix = u.getPrefix();

    if ( prefix != null && file.toLowerCase().startsWith(prefix.toLowerCase())==false )
      file = prefix + file;

    // check if user has upload_MODEL privilege, as for delete
    if ( u.hasAdminPrivilege()==false && u.hasPrivilege("upload_"+model)==false )
    {
      String message = "user "+u.getName()+" has no privilege to reload "+model+":"+file;
      r.setError( INSUFFICIENT_PRIVILEGE, message );
      Log.security( message );
      return;
    } // if no privileges

    // reload file
    DataIndex.upload( model, file );
  } // reloadFile




  //***********************************************************
  // uploadFile
  //***********************************************************

  public synchronized void uploadFile()
  {
    // get parameters
    String fname = (String) arguments.elementAt( 0 );
    byte[] buffer = (byte[]) arguments.elementAt( 1 );

    UploadHelper.uploadFile( r, s, fname, buffer, false, new Hashtable(0) );
  } // uploadFile




  //***********************************************************
  // uploadFileWithOptions
  //***********************************************************

  public synchronized void uploadFileWithOptions()
  {
    // get parameters
    String fname = (String) arguments.elementAt( 0 );
    byte[] buffer = (byte[]) arguments.elementAt( 1 );
    Hashtable options = (Hashtable) arguments.elementAt( 2 );

    UploadHelper.uploadFile( r, s, fname, buffer, false, options );
  } // uploadFileWithOptions
} // UploadImpl
