/*
 * Provides the built-in module that serves POST requests for the service "Internal". It registers
 * itself through the AppServer it is given, then dispatches each request by port name. The ports
 * are Server, Registry, Patch and Patch2, each handled by a new implementation object per request.
 * An unknown port or service is logged and reported on the request as an interface error.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Log;

public class InternalModule
  implements RequestServer
{
  public static final String ModuleName    = "Internal";
  public static final String ModuleVersion = "1.0b";

  public static final String InternalService = "Internal";

  public static final String ServerPort = "Server";
  public static final String RegistryPort = "Registry";
  public static final String PatchPort = "Patch";
  public static final String PatchPort2 = "Patch2";

/** Reference to App Server class.     */  private static AppServer app;

  /**
   * The reference is static, so a second init replaces it for every instance. Registration happens
   * before initialize runs.
   */
  public void init( AppServer app )
  {
    InternalModule.app = app;
    app.registerHttpPOSTServer( this, InternalService );

    initialize();
  }

  public void terminate()
  {
  }

  public String getName()
  {
    return ModuleName;
  }

  public String getVersion()
  {
    return ModuleVersion;
  }

  public int getLoadOrder()
  {
    return 0;
  }

  public void execute( Request r )
  {
    if ( r.getService().equals( InternalService ) )
    {
      // Port names are compared exactly and case-sensitively, so "server" falls through to the
      // unknown-port error.
      if ( r.getPort().equals( ServerPort ) )
      {
        new ServerImpl().execute( r );
      }

      else if ( r.getPort().equals( RegistryPort ) )
      {
        new RegistryImpl().execute( r );
      }

      else if ( r.getPort().equals( PatchPort ) )
      {
        new PatchImpl().execute( r );
      }

      else if ( r.getPort().equals( PatchPort2 ) )
      {
        new PatchImpl2().execute( r );
      }

      else
      {
        // setError hands the message back to the caller together with the logged error.
        String m = "unknown port " + r.getPort();
        Log.error( m );
        r.setError( HTTPServer.INTERFACE_ERROR, m );
      }
    }

    else
    {
      String m = "unknown service " + r.getService();
      Log.error( m );
      r.setError( HTTPServer.INTERFACE_ERROR, m );
    }
  }

/**
 * Initialize module.
*/

  public static void initialize()
  {
  }
}
