/*
 * Receives a file in chunks over repeated calls for one session, keeping the open output stream
 * and temp path in the session parameters between calls. A call with a null buffer closes the
 * stream and starts a background thread. That thread may run the ON_PORTAL_UPLOAD script for
 * .itf/.idx files, makes sure the user's upload directory exists, hands the temp file to
 * Loader.uploadFile and then deletes it. finishUpload closes a stream left open after an error or
 * on disconnect, and isInsideDirectory confines file names to the temp directory.
 */
import ch.tormelia.appserver.module.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class UploadHelper
{
  /**
   * Error code that uploadFile sets on the request when any step of storing a chunk throws.
   */
  public static final int INTERNAL_ERROR = 1006;




  /**
   * Background task that runs the optional script and the loader for a file already in the temp
   * directory, passing the loader a fixed one-entry option table.
   */
  private static class CopyUpload implements Runnable
  {
    private String user;
    private String fname;
    private String fname2;
    /**
     * Only permits the script; it also needs the ON_PORTAL_UPLOAD option set and a matching file
     * extension.
     */
    private boolean on_portal_upload;


    //***********************************************************
    // constructor
    //***********************************************************

    public CopyUpload( String user, String fname, String fname2, boolean on_portal_upload )
    {
      this.user = user;
      this.fname = fname;
      this.fname2 = fname2;
      this.on_portal_upload = on_portal_upload;
    } // CopyUpload




    //***********************************************************
    // display
    //***********************************************************

    public void display()
    {
      Log.message( ">>> CopyUpload "+user+" "+fname );
    } // display




    //***********************************************************
    // executeOnPortalUpload
    //***********************************************************

    private void executeOnPortalUpload( String user, String script, String file )
    {
      Log.message( "executing ON_PORTAL_UPLOAD script for "+file+" ..." );
      ICS ics = new ICS();
      ics.setOpt( "user", user );
      ics.setOpt( "script", script );
      ics.setOpt( "file", file );
      // Every script run writes to this same log path in the temp directory, and the error message
      // points to it.
      String logfile = ConfigDB.getTempDir()+"/onportalupload.log";
      ics.setOpt( "log", logfile );
      boolean success = ics.run();
      if ( success == true )
        Log.message( "ON_PORTAL_UPLOAD script done for "+file+"." );
      else
        Log.error( "ON_PORTAL_UPLOAD script for "+file+" aborted by error, see logfile "+logfile+" for details" );
    } // executeOnPortalUpload




    //***********************************************************
    // run
    //***********************************************************

    public void run()
    {
      String script = ConfigDB.getOption( "ON_PORTAL_UPLOAD" );
      // The extension check ignores case, so "Data.ITF" qualifies; the script runs on this thread
      // before the loader is called.
      if ( on_portal_upload == true && script != null &&
           (fname.toLowerCase().endsWith(".itf") || fname.toLowerCase().endsWith(".idx")) )
        executeOnPortalUpload( user, script, fname );

      // The user's upload directory is created before loading if it does not exist yet.
      String udir = ConfigDB.getUploadDir( user );
      if ( FileUtil.directoryExists(udir) == false )
        FileUtil.createDirectory( udir );

      Hashtable h = new Hashtable( 10 );
      h.put( "gugus", "gaga" );
      // fname2 names the file inside the temp directory, and fname is the name passed to the
      // loader as the target.
      Loader.uploadFile( user, ConfigDB.getTempDir(), fname2, fname, h );
      FileUtil.deleteFile( ConfigDB.getTempDir()+"/"+fname );
    } // run
  } // CopyUpload




  /**
   * Task that uploadFile starts once the last chunk has arrived; it processes the finished temp
   * file off the request thread.
   */
  private static class UploadFile implements Runnable
  {
    private String user;
    /**
     * Session-prefixed name of the file in the temp directory, as built by uploadFile.
     */
    private String temp_fname;
    private String fname;
    private boolean on_portal_upload;
    /**
     * Caller-supplied options; may be null, in which case the loader gets an empty table.
     */
    private Hashtable options;


    //***********************************************************
    // constructor
    //***********************************************************

    public UploadFile( String user, String temp_fname, String fname, boolean on_portal_upload, Hashtable options )
    {
      this.user = user;
      this.temp_fname = temp_fname;
      this.fname = fname;
      this.on_portal_upload = on_portal_upload;
      this.options = options;
    } // UploadFile




    //***********************************************************
    // display
    //***********************************************************

    public void display()
    {
      Log.message( ">>> UploadFile "+user+" "+fname );
    } // display




    //***********************************************************
    // executeOnPortalUpload
    //***********************************************************

    private void executeOnPortalUpload( String user, String script, String file )
    {
      Log.message( "executing ON_PORTAL_UPLOAD script for "+file+" ..." );
      ICS ics = new ICS();
      ics.setOpt( "user", user );
      ics.setOpt( "script", script );
      ics.setOpt( "file", file );
      String logfile = ConfigDB.getTempDir()+"/onportalupload.log";
      ics.setOpt( "log", logfile );
      boolean success = ics.run();
      if ( success == true )
        Log.message( "ON_PORTAL_UPLOAD script done for "+file+"." );
      else
        Log.error( "ON_PORTAL_UPLOAD script for "+file+" aborted by error, see logfile "+logfile+" for details" );
    } // executeOnPortalUpload




    //***********************************************************
    // run
    //***********************************************************

    @Override
    public void run()
    {
      String script = ConfigDB.getOption( "ON_PORTAL_UPLOAD" );
      if ( on_portal_upload == true && script != null &&
           (fname.toLowerCase().endsWith(".itf") || fname.toLowerCase().endsWith(".idx")) )
        executeOnPortalUpload( user, script, fname );

      String udir = ConfigDB.getUploadDir( user );
      if ( FileUtil.directoryExists(udir) == false )
        FileUtil.createDirectory( udir );

      // compute options hash for loader module
      Hashtable return_options = new Hashtable( 0 );
      // Each key gets a "return_" prefix, e.g. {"id":"7"} becomes {"return_id":"7"}. Keys and
      // values are cast to String, so any other type throws inside this thread.
      if ( options != null )
      {
        return_options = new Hashtable( options.size() );
        Enumeration e = options.keys();
        while ( e.hasMoreElements() )
        {
          String key = (String) e.nextElement();
          String value = (String) options.get( key );
          return_options.put( "return_"+key, value );
        } // while elements
      } // if options

      Loader.uploadFile( user, ConfigDB.getTempDir(), temp_fname, fname, return_options );
      // The temp file is removed only after Loader.uploadFile returns.
      FileUtil.deleteFile( ConfigDB.getTempDir()+"/"+temp_fname );
    } // run
  } // UploadFile




  //***********************************************************
  // uploadFile
  //***********************************************************

  public static void uploadFile( Request r, Session s, String fname, byte[] buffer,
                                 boolean on_portal_upload, Hashtable options )
  {
    // The session id prefix keeps names from colliding: session 42 uploading "a.itf" writes
    // "42_a.itf", so two sessions can upload the same name at once.
    String temp_fname = r.getSessionId()+"_"+fname;
    String full_temp_fname = ConfigDB.getTempDir()+"/"+temp_fname;
    // A stream stored under "stream" means an upload is in progress; null means this call carries
    // the first chunk.
    FileOutputStream o = (FileOutputStream) s.getParams().get( "stream" );

    try
    {
      // Both the prefixed temp path and the bare name must resolve strictly inside the temp
      // directory, so a name such as "../x" is rejected before any file is opened.
      if ( isInsideDirectory(ConfigDB.getTempDir(),full_temp_fname) == false ||
           isInsideDirectory(ConfigDB.getTempDir(),ConfigDB.getTempDir()+"/"+fname) == false )
        throw new IOException( "invalid file name "+fname );

      // The first chunk opens the file and records the stream and path, so later calls from the
      // same session append to it.
      if ( o == null )
      {
        o = new FileOutputStream( full_temp_fname );
        s.getParams().put( "stream", o );
        s.getParams().put( "file", full_temp_fname );
      } // if stream was not yet opened

      // A non-null buffer is one more chunk; a null buffer marks the end of the upload.
      if ( buffer != null )
      {
        o.write( buffer );
        o.flush();
      } // if buffer != null
      else
      {
        // The session entries are cleared before the thread starts, so the session's next upload
        // opens a new file.
        o.close();
        s.getParams().remove( "stream" );
        s.getParams().remove( "file" );
        // Loading runs asynchronously, so this request returns before the file is processed.
        new Thread( new UploadFile(s.getUser().getName(),temp_fname,fname,on_portal_upload,options) ).start();
      } // else
    } // try
    catch ( Exception e )
    {
      // try to close the file
      r.setError( INTERNAL_ERROR, "unable to upload file "+fname+" "+e.toString() );
      // Closes and forgets any open stream; the partial temp file stays on disk.
      finishUpload( s );
    } // catch
  } // uploadFile




  //***********************************************************
  // isInsideDirectory
  //***********************************************************

  private static boolean isInsideDirectory( String dir, String path ) throws IOException
  {
    // Canonical paths resolve ".." and links before comparison; a null dir is treated as "", which
    // resolves to the current directory.
    String base = new File( dir == null ? "" : dir ).getCanonicalPath();
    String target = new File( path ).getCanonicalPath();
    // The trailing separator stops "/tmp/up" from matching "/tmp/upload2/x".
    if ( base.endsWith(File.separator) == false )
      base = base + File.separator;
    // The length check rejects a path equal to the directory itself.
    return target.startsWith( base ) && target.length() > base.length();
  } // isInsideDirectory




  //***********************************************************
  // finishUpload
  //***********************************************************

  public static void finishUpload( Session s )
  {
    // cleanup stream and files
    try
    {
      // Does nothing if no stream is stored, and ignores any error while closing.
      FileOutputStream o = (FileOutputStream) s.getParams().get( "stream" );
      if ( o != null )
      {
        o.close();
        s.getParams().remove( "stream" );
        s.getParams().remove( "file" );
      } // if
    } // try
    catch ( Exception e )
    {
    } // catch
  } // finishUpload
} // UploadHelper
