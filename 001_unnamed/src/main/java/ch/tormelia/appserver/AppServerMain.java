/*
 * Starts the application server. It picks an option file from the arguments, loads ConfigDB from
 * it, installs a file logger, disables SSL server authentication and sets proxy properties. It
 * then starts JDBC and DNS proxies, checks the environment, initializes modules and starts the
 * network services, the alive loop and, optionally, the broadcast listener. ConfigDB must be
 * initialized first, because almost every later step reads options from it. ThisAppServer is the
 * facade that modules receive. Each of its methods forwards to ConfigDB, ServerDB, HttpDB,
 * ModuleDB, GETRequestHandler, EMail or Log.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.ftp.FTPServer;
import ch.tormelia.appserver.http.GETRequestHandler;
import ch.tormelia.appserver.http.HTTPAuthenticator;
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.DNSProxy;
import ch.tormelia.appserver.util.EMail;
import ch.tormelia.appserver.util.FileLogger;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.JdbcProxy;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.Logger;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.util.PropertyUtil;
import ch.tormelia.util.SSLSecurity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.util.Hashtable;
import java.util.Vector;

public class AppServerMain
{
  public static final String AppliName    = "AppServer";
  public static final String AppliVersion = "1.9e";
  /**
   * Used in the start and started log messages, for example "AppServer 1.9e".
   */
  public static final String APPLI        = AppliName + " " + AppliVersion;

/** The host name. */                      private static String host = "";

/** The option file name. */               private static String options = "";

  /**
   * The hook runs when the JVM shuts down and calls ModuleDB.terminate, which gives the modules
   * their terminate call.
   */
  private static void registerShutdown()
  {
    Runtime.getRuntime().addShutdownHook( new Thread()
    {
      public void run()
      {
        Log.message( "processing shutdown request ..." );
        ModuleDB.terminate();
        Log.message( "server stopped." );
      }
    } );
  }

  /**
   * Only a console line exactly equal to "TERMINATE" leads to SysUtil.exit; other lines are
   * ignored. When standard input ends, readLine returns null, equals throws, and the catch ends
   * the thread.
   */
  private static void listenForTerminate()
  {
    Thread t = new Thread()
    {
      public void run()
      {
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );

        while ( true )
        {
          try
          {
            String command = in.readLine();

            if ( command.equals( "TERMINATE" ) )
            {
              SysUtil.exit();
            }
          }

          catch ( Exception e )
          {
            break;
          }
        }
      }
    };

    t.start();
  }

/**
 * Set proxy parameters.
*/

  static void setProxyParameters()
  {
    // An HTTP proxy takes precedence: the SOCKS options are read only when PROXY_HOST is absent.
    String proxyHost = ConfigDB.getOption( "PROXY_HOST" );
    String socksProxyHost = ConfigDB.getOption( "SOCKS_PROXY_HOST" );

    if ( proxyHost != null ) // HTTP proxy
    {
      PropertyUtil.setProperty( "http.proxyHost", proxyHost );

      String proxyPort = ConfigDB.getOption( "PROXY_PORT" );

      // Without a port, only http.proxyHost is set; the port, the type and the authenticator are
      // all skipped.
      if ( proxyPort == null )
      {
        return;
      }

      PropertyUtil.setProperty( "http.proxyPort", proxyPort );

      // set proxy type (OPTIONAL)

      String proxyType = ConfigDB.getOption( "PROXY_TYPE" );

      // The type is optional. After it, a default Authenticator is installed whose user and
      // password fall back to empty strings when the options are absent.
      if ( proxyType != null )
      {
        PropertyUtil.setProperty( "http.proxyType", proxyType );
      }

      // set Proxy Authenticator (OPTIONAL)

      Authenticator.setDefault( new HTTPAuthenticator( ConfigDB.getOptionNVL( "PROXY_USER", "" ),
                                                       ConfigDB.getOptionNVL( "PROXY_PASSWORD", "" ) ) );
    }

    else if ( socksProxyHost != null ) // SOCKS proxy
    {
      // set socks proxy host name

      PropertyUtil.setProperty( "socksProxyHost", socksProxyHost );

      // set socks proxy port

      String socksProxyPort = ConfigDB.getOption( "SOCKS_PROXY_PORT" );

      if ( socksProxyPort == null ) // port number is mandatory
      {
        return;
      }

      PropertyUtil.setProperty( "socksProxyPort", socksProxyPort );

      // set socks proxy user

      String socksProxyUser = ConfigDB.getOption( "SOCKS_PROXY_USER" );

      // The password is considered only when a user is set.
      if ( socksProxyUser != null ) // user is optional
      {
        PropertyUtil.setProperty( "java.net.socks.username", socksProxyUser );

        // set socks proxy password

        String socksProxyPassword = ConfigDB.getOption( "SOCKS_PROXY_PASSWORD" );

        if ( socksProxyPassword != null ) // password is optional
        {
          PropertyUtil.setProperty( "java.net.socks.password", socksProxyPassword );
        }
      }
    }
  }

/**
 * This is the AppServer class.
*/

  static class ThisAppServer
    implements AppServer
  {
    /**
     * Each call creates a new FileLogger tagged with the module name. This method does not call
     * open on it.
     */
    public Logger getLogger( String module )
    {
      FileLogger log = new FileLogger();
      log.setModule( module );
      return log;
    }

    /**
     * The tail comes from the global logger set in main, not from any module logger.
     */
    public Vector getLogTail()
    {
      return Log.getLogger().getLogTail();
    }

    public String getOption( String module, String option )
    {
      return ConfigDB.getOption( module, option );
    }

    public Hashtable getOptions()
    {
      return ConfigDB.getOptions();
    }

    public Hashtable getOptions( String module )
    {
      return ConfigDB.getOptions( module );
    }

    public void setOption( String module, String option, String value )
    {
      ConfigDB.setOption( module, option, value );
    }

    public void setOptions( Hashtable options )
    {
      ConfigDB.setOptions( options );
    }

    public String getOptionNVL( String module, String option, String nvl )
    {
      return ConfigDB.getOptionNVL( module, option, nvl );
    }

    /**
     * All server lookups and grants go to ServerDB. Its entries are filled by BroadcastListener
     * among others.
     */
    public Hashtable getService( String service, String server, long size )
    {
      return ServerDB.getService( service, server, size );
    }

    public String getFreeServer( String service, long size )
    {
      return ServerDB.getFreeServer( service, size );
    }

    public String grantFreeServer( String service, long size )
    {
      return ServerDB.grantFreeServer( service, size );
    }

    public void revokeServer( String url, String module )
    {
      ServerDB.revokeServer( url, module );
    }

    public Vector getServers( String module )
    {
      return ServerDB.getServers( module );
    }

    /**
     * Modules' GET and POST handlers are stored in HttpDB by URL; registering the same URL again
     * replaces the earlier handler.
     */
    public void registerHttpGETServer( RequestServer rs, String url )
    {
      HttpDB.registerGETServer( rs, url );
    }

    public void registerHttpPOSTServer( RequestServer rs, String url )
    {
      HttpDB.registerPOSTServer( rs, url );
    }

    public String getRootDir()
    {
      return ConfigDB.getRootDir();
    }

    public String getSystemDir()
    {
      return ConfigDB.getSystemDir();
    }

    public String getBinDir()
    {
      return ConfigDB.getBinDir();
    }

    public String getUserDir()
    {
      return ConfigDB.getUserDir();
    }

    public String getDataDir()
    {
      return ConfigDB.getDataDir();
    }

    public String getTempDir()
    {
      return ConfigDB.getTempDir();
    }

    public String getHost()
    {
      return ConfigDB.getHost();
    }

    public boolean sendEMail( String dest, String subject, String file )
    {
      return EMail.send( dest, subject, file );
    }

    public boolean sendEMail( String dest, String subject, String file, Vector attach )
    {
      return EMail.send( dest, subject, file, attach );
    }

    public String getServerURLByName( String name )
    {
      return ServerDB.getServerURLByName( name );
    }

    public String getServerNameByURL( String url )
    {
      return ServerDB.getServerNameByURL( url );
    }

    public String getMappedPathByURL( String url, String path )
    {
      return ServerDB.getMappedPathByURL( url, path );
    }

    public String getAppliName()
    {
      return ConfigDB.getAppliName();
    }

    public Hashtable getModuleVersions()
    {
      return ModuleDB.getVersions();
    }

    /**
     * This mapping is kept by GETRequestHandler and is separate from the HttpDB tables.
     */
    public void registerUrl( String url, String path )
    {
      GETRequestHandler.registerUrl( url, path );
    }

    public void unregisterUrl( String url )
    {
      GETRequestHandler.unregisterUrl( url );
    }
  }

/**
 * Get application interface.
*/

  public static AppServer getAppServer() { return new ThisAppServer(); }

/**
 * Test existence of a directory.
*/

  private static void testDirectory( String dir, String message )
  {
    // A null or missing directory exits. The write check runs only when the configuration is not
    // read-only.
    if ( dir == null )
    {
      Log.syserr( message + " is null" );
      SysUtil.exit();
    }

    File f = new File( dir );

    if ( !f.isDirectory() )
    {
      Log.syserr( "directory " + dir + " not found." );
      SysUtil.exit();
    }

    if ( !ConfigDB.readOnly() && !f.canWrite() )
    {
      Log.error( "directory " + dir + " is write protected" );
      SysUtil.exit();
    }

    Log.message( message + " is " + dir );
  }

/**
 * Test existence of a directory.
 * If it does not exist, create it.
*/

  private static void testDirectory2( String dir, String message )
  {
    if ( dir == null )
    {
      Log.syserr( message + " is null" );
      SysUtil.exit();
    }

    File f = new File( dir );

    // Only the last path component is created by mkdir, so a missing parent directory makes
    // creation fail and the server exits.
    if ( !f.exists() )
    {
      if ( f.mkdir() )
      {
        Log.message( "directory " + dir + " created." );
      }

      else
      {
        Log.syserr( "unable to create directory " + dir + "." );
        SysUtil.exit();
      }
    }

    if ( !ConfigDB.readOnly() && !f.canWrite() )
    {
      Log.error( "directory " + dir + " is write protected" );
      SysUtil.exit();
    }

    Log.message( message + " is " + dir );
  }

/**
 * Test Java environment.
*/

  private static void testEnvironment()
  {
    // Raises the log indentation for the messages below; decNestLevel at the end restores it.
    Log.incNestLevel();
    Log.message( "java.version is " + System.getProperties().getProperty( "java.version" ) );
    Log.message( "java.home is " + System.getProperties().getProperty( "java.home" ) );
    Log.message( "java.class.path is " + System.getProperties().getProperty( "java.class.path" ) );
    Log.message( "option file is " + options );
    Log.message( "APPLI_NAME is " + ConfigDB.getAppliName() );
    Log.message( "SERVER_NAME is " + ConfigDB.getServerName() );
    Log.message( "MASTER is " + ConfigDB.getMaster() );

    // get HOST parameter

    if ( ConfigDB.getHost() != null )
    {
      // HTTP_PORT is logged only when HOST is set.
      Log.message( "HOST is " + ConfigDB.getHost() );

      // get HTTP_PORT parameter

      Log.message( "HTTP_PORT is " + ConfigDB.getHTTPPort() );
    }

    // get FTP parameters (OPTIONAL)

    if ( ConfigDB.getFTPServer().equals( "ON" ) )
    {
      // The FTP options are shown only when the FTP server option equals "ON". FTP_HOST may be
      // absent.
      if ( ConfigDB.getFTPHost() != null )
      {
        Log.message( "FTP_HOST is " + ConfigDB.getFTPHost() );
      }

      Log.message( "FTP_PORT is " + ConfigDB.getFTPPort() );
    }

    // get ADMIN_EMAIL parameter (MANDATORY)

    String adminEMail = ConfigDB.getAdminEMail();

    // ADMIN_EMAIL is mandatory, unlike APPSERVER_EMAIL, which is logged even when null.
    if ( adminEMail == null )
    {
      Log.error( "option ADMIN_EMAIL has to be defined" );
      SysUtil.exit();
    }

    else
    {
      Log.message( "ADMIN_EMAIL is " + adminEMail );
    }

    // get APPSERVER_EMAIL parameter (OPTIONAL)

    String appServerEMail = ConfigDB.getAppServerEMail();

    Log.message( "APPSERVER_EMAIL is " + appServerEMail );

    // get SYSTEM_DIR parameter (MANDATORY)

    testDirectory( ConfigDB.getSystemDir(), "SYSTEM_DIR" );

    // get USER_DIR parameter (MANDATORY)

    testDirectory( ConfigDB.getUserDir(), "USER_DIR" );

    // get DATA_DIR parameter (MANDATORY)

    testDirectory( ConfigDB.getDataDir(), "DATA_DIR" );

    // get TEMP_DIR parameter (MANDATORY)

    testDirectory( ConfigDB.getTempDir(), "TEMP_DIR" );

    Log.decNestLevel();
  }

/**
 * Start the application.
*/

  public static void main( String[] args )
  {
    // set default exit status

    SysUtil.setExitStatus( 3500 );

    // get option file name

    if ( args.length == 0 )
    {
      // No argument selects the default file; one argument names a file under /options/; more
      // arguments print usage and exit. Either path is then expanded by FileUtil.expandPath.
      options = "/options/appserver.opt";
    }

    else if ( args.length == 1 )
    {
      options = "/options/" + args[ 0 ];
    }

    else
    {
      System.out.println( "usage: geoshop <options>" );
      SysUtil.exit();
    }

    options = FileUtil.expandPath( options );

    // check existence of option file

    if ( !FileUtil.fileExists( options ) )
    {
      // No logger is set yet, so errors before Log.setLogger go to System.out.
      System.out.println( "unable to find option file " + options );
      SysUtil.exit();
    }

    // load parameters from option file

    if ( !ConfigDB.initialize( options ) )
    {
      System.out.println( "unable to load option file " + options );
      SysUtil.exit();
    }

    // open logger

    FileLogger log = new FileLogger();

    if ( !log.open() )
    {
      SysUtil.exit();
    }

    // set logger

    log.setModule( "APP" );
    // From here on, Log messages carry the module tag "APP".
    Log.setLogger( log );

    // no server authentication for client

    SSLSecurity.deactivateServerAuthentication();

    // set proxy information

    setProxyParameters();

    // An exception from any startup step below is logged, and main still goes on to the terminate
    // listener and the patcher.
    try
    {
      // initialize JDBC proxy parameters

      JdbcProxy.initialize();

      // register method to be executed on shutdown

      registerShutdown();

      // get HOST parameter (OPTIONAL)

      host = ConfigDB.getHost();

      // When HOST is not configured, host may be null and appears as "null" in this message.
      Log.message( "starting " + APPLI + " on host " + host + " ..." );

      // test environment

      Log.incNestLevel();
      // DNSProxy is initialized before the environment test, and modules are initialized only
      // after it passes.
      DNSProxy.initialize();
      Log.message( "testing environment ..." );
      testEnvironment();

      // initialize modules

      ModuleDB.initialize();

      // start services

      Log.message( "starting network services ..." );
      Log.incNestLevel();

      // start http service

      if ( !HTTPServer.start() )
      {
        // A failed HTTP start ends the server, whereas a failed FTP start at the line below is
        // only logged.
        Log.syserr( "unable to start HTTP Server on Port " + ConfigDB.getHTTPPort() );
        SysUtil.exit();
      }

      // start ftp service (OPTIONAL)

      if ( ConfigDB.getFTPServer().equals( "ON" ) )
      {
        if ( !FTPServer.start() )
        {
          Log.syserr( "unable to start FTP Server on Port " + ConfigDB.getFTPPort() );
        }
      }

      Log.decNestLevel();

      // start alive service

      Log.message( "starting alive service ..." );
      Log.incNestLevel();
      Alive.start();
      Log.decNestLevel();

      // start broadcast listener (OPTIONAL)

      if ( ConfigDB.getOptionNVL( "AppServer", "BROADCAST_LISTENER", "OFF" ).equals( "ON" ) )
      {
        // This listener receives the datagrams that Alive.broadcast sends from servers whose
        // BROADCAST option is ON.
        Log.message( "starting broadcast listener ..." );
        Log.incNestLevel();
        BroadcastListener.start();
        Log.decNestLevel();
      }

      // Resetting to 0 also clears the increment made before the environment test, which has no
      // matching decrement.
      Log.setNestLevel( 0 );
      Log.message( APPLI + " started on host " + host + "." );
    }

    catch ( Exception e )
    {
      // After a caught exception, the exit status is still changed and the console listener still
      // starts.
      Log.syserr( e.toString(), e );
    }

    // set exit status for abnormal termination

    SysUtil.setExitStatus( 3501 );

    // listen for command terminate from console

    listenForTerminate();

    // start application patcher (OPTIONAL)

    if ( ConfigDB.getPatchSource() != null )
    {
      // The patcher runs only when a patch source is configured.
      Patcher.start();
    }
  }
}
