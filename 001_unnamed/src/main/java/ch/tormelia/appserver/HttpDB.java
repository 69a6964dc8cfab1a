/*
 * Keeps two static tables mapping a URL to the RequestServer that handles it, one for GET and one
 * for POST. Modules fill them through ThisAppServer, and lookups return null for a URL with no
 * handler. The display methods log each entry indented under a heading. Hashtable synchronizes
 * each single call, but not a display loop as a whole.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class HttpDB
{
  private static Hashtable GETServers = new Hashtable( 10 );
  private static Hashtable POSTServers = new Hashtable( 10 );

  public static RequestServer getGETServer( String addr )
  {
    return (RequestServer)GETServers.get( addr );
  }

  public static void registerGETServer( RequestServer rs, String addr )
  {
    // The put replaces any handler already stored under addr. A null addr or rs makes Hashtable
    // throw.
    GETServers.put( addr, rs );
  }

  public static void unregisterGETServer( String addr )
  {
  }

  public static void displayGETServers()
  {
    Log.message( "registered HTTP-GET services ..." );
    Log.incNestLevel();

    // Entries appear in Hashtable enumeration order, not in registration order.
    for ( Enumeration e = GETServers.keys(); e.hasMoreElements(); )
    {
      String addr = (String)e.nextElement();
      RequestServer rs = (RequestServer)GETServers.get( addr );
      Log.message( addr + " (module=" + rs.getName() + ")" );
    }

    Log.decNestLevel();
  }

  public static RequestServer getPOSTServer( String addr )
  {
    return (RequestServer)POSTServers.get( addr );
  }

  public static void registerPOSTServer( RequestServer rs, String addr )
  {
    POSTServers.put( addr, rs );
  }

  public static void unregisterPOSTServer( String addr )
  {
  }

  public static void displayPOSTServers()
  {
    Log.message( "registered HTTP-POST services ..." );
    Log.incNestLevel();

    for ( Enumeration e = POSTServers.keys(); e.hasMoreElements(); )
    {
      String addr = (String)e.nextElement();
      RequestServer rs = (RequestServer)POSTServers.get( addr );
      Log.message( addr + " (module=" + rs.getName() + ")" );
    }

    Log.decNestLevel();
  }
}
