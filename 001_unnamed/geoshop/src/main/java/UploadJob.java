import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.util.Map;

import java.util.Enumeration;
import java.util.Hashtable;

//
// extension, contains upload scripts
// format m for db

public class UploadJob extends Job
{
  private Hashtable formatm = null;
  private String inputfile = null; // file name without path
  private Hashtable sopt = null;
  private Map options = null;




  //***********************************************************
  // constructor
  //***********************************************************

  public UploadJob( String user, String inputdir, String inputfile, String fname, Hashtable formatm )
  {
    create( user );
    this.inputfile = fname;
    this.formatm = formatm;

    // get service options
    sopt = FormatDB.getFirstServiceOptions( formatm );

    // set input size
    inputsize = FileUtil.getFileSize( inputdir+"/"+inputfile );

    // set info
    setInfo( "on_upload "+formatm.get("extension")+" for "+fname+
             " (size="+inputsize+", description="+getDescription(sopt)+")" );

    // and service assigned to job
    String service = FormatDB.getFirstService ( formatm );
    if ( service != null ) setService( service );

    // move to temp directory
    moveToTempDir( inputdir, inputfile, fname );

  } // UploadJob




  //***********************************************************
  // executePreUpload
  //***********************************************************

  private int executePreUpload()
  {
    // pre-upload
    String pre_upload_script = (String) sopt.get( "pre_upload" );
    if ( pre_upload_script == null )
      // search for an option "PRE_UPLOAD
      pre_upload_script = ConfigDB.getOption( "PRE_UPLOAD" );
    if ( pre_upload_script == null )
      return 0;

    if ( options == null )
      return 0;
    // set script in return_options
    options.put( "script", pre_upload_script );
    // and execute script
    return ICSServerDB.executeService ( this, FormatDB.getFirstService( formatm ), getUser(), options );
  } // executePreUpload




  //***********************************************************
  // setOptions
  //***********************************************************

  private void setOptions()
  {
    // set environment arguments
    // all (global and service) options
    // GETTEMPDIR, GETUPLOADDIR, GETVIEWDIR, GETOUTDIR, INPUT, OUTPUT, [GETOUTFILE (old -> deleted)]
    options = new Map( 100 );
    // Add all global options first
    Hashtable gopt = ConfigDB.getOptions();
    Util.mergeHashtables( options, gopt );
    // next add service options
    Util.mergeHashtables( options, sopt );
    // add GETTEMPDIR: set input to full filename
    options.put( "input", getTempDir()+"/"+inputfile );
    options.put( "input_dir", getTempDir() );
    options.put( "input_file", FileUtil.getFileName(inputfile) );
    // GETUPLOADDIR: set output to dataset directory, keeping inputfile name
    // NOTE: will put directly into dataset directory, so make sure that GETUPLOADDIR is
    // an empty directory before loading scripts are run
    options.put( "output", ConfigDB.getUploadDir(getUser())+"/"+FileUtil.getFileName(inputfile) );
    options.put( "output_dir", ConfigDB.getUploadDir(getUser()) );
    options.put( "output_file", FileUtil.getFileName(inputfile) );
    // GETUPLOADDIR, GETVIEWDIR
    options.put( "upload_dir", ConfigDB.getUploadDir(getUser()) );
    options.put( "view_dir", ConfigDB.getLayersDir() );
    // set user name
    options.put( "user", getUser() );
    // set prefix (from dbase)
    IServerUser u = UserDB.getUser( getUser() );
    if ( u != null )
    {
      if ( u.getPrefix() != null )
        options.put( "prefix", u.getPrefix() );
      else
        options.put( "prefix", "" );
    } // if ...
    else
      options.put( "prefix", "" );
  } // setOptions




  //***********************************************************
  // executeMain
  //***********************************************************

  private int executeMain()
  {
    options.put( "script", sopt.get("script") );
    // execute and return
    int status = ICSServerDB.executeService ( this, FormatDB.getFirstService( formatm ), getUser(), options );
    if ( status != 0 )
      return status;
    else
      return 0;
  } // executeMain




  //***********************************************************
  // executePostUpload
  //***********************************************************

  private int executePostUpload()
  {
    // post-upload
    String post_upload_script = (String) sopt.get( "post_upload" );
    if ( post_upload_script == null )
      post_upload_script = ConfigDB.getOption( "POST_UPLOAD" );

    if ( post_upload_script == null )
      return 0;

    if ( options == null )
      return 0;
    // set script in return_options
    options.put( "script", post_upload_script );
    // and execute script
    return ICSServerDB.executeService ( this, FormatDB.getFirstService( formatm ), getUser(), options );
  } // executePostUpload




  //***********************************************************
  // execute
  //***********************************************************

  @Override
  public int execute()
  {
    // also upload per option file copy log
    sopt = FormatDB.getFirstServiceOptions( formatm );
    String copy_log = (String) sopt.get( "copy_log" );
    if ( copy_log != null )
    {
      if ( copy_log.startsWith("/") )
        setLogCopy( ConfigDB.getRootDir()+copy_log );
      else
        setLogCopy( copy_log );
    } // if

    setOptions();

    int status = executePreUpload();
    if ( status == 0 )
      status = executeMain();
    if ( status == 0 )
      status = executePostUpload();

    if ( status == 0 )
      // all scripts have been executed, now load imported file(s)
    Loader.formatJob( false, formatm, getUser(), getTempDir(), inputfile, inputfile, getReturnOptions() );

    return status;
  } // execute




  //***********************************************************
  // stop
  //***********************************************************

  @Override
  public void stop()
  {
    Log.message( "stopping job "+getId()+" ..." );

    Hashtable svs = getServices();
    for ( Enumeration e = svs.elements(); e.hasMoreElements(); )
    {
      String server = (String) e.nextElement();
      try
      {
        ClientSession js = new ClientSession( GeoShopServer.app.getServerURLByName(server) );
        js.killService( server );
      } // try
      catch ( Exception ex )
      {
        // ignore errors silently
      } // catch
    } // for all services

    setState( 1 );

    Log.message( "job "+getId()+" stopped." );
  } // stop




  //***********************************************************
  // constructor for persistent loading
  //***********************************************************

  public UploadJob()
  {
  } // UploadJob




  //***********************************************************
  // jobWriteTo
  //***********************************************************

  @Override
  public void jobWriteTo( SerialOutputStream out )
  {
    out.write2( "format", formatm );
    out.write2( "input", inputfile );
  } // jobWriteTo




  //***********************************************************
  // jobReadFrom
  //***********************************************************

  @Override
  public void jobReadFrom( SerialInputStream in )
  {
    Hashtable dummy1;
    String dummy2;
    String t;

    while ( true )
    {
      t = in.readNextToken();
      if ( t == null )
        return;
      if ( t.compareTo("}") == 0 )
        return;

      if ( t.compareTo("format") == 0 )
      {
        dummy1 = (Hashtable) in.read();
        formatm = dummy1;
      } // if
      else if ( t.compareTo("input") == 0 )
      {
        dummy2 = (String) in.read();
        inputfile = dummy2;
      } // if
    } // while true
  } // jobReadFrom
} // UploadJob
