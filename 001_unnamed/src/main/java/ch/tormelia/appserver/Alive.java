/*
 * Runs a background loop that keeps this server known to a master and, optionally, to peers on the
 * local network. Each round reloads the configuration, registers every configured name with the
 * master, and may send one multicast datagram. A server whose name is "appserver" also tests its
 * known servers. The two log flags alternate, so only a change between reachable and unreachable
 * master is logged. The round then sleeps for the configured interval.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.service.appserver.registry.RegistryException;
import ch.tormelia.service.appserver.registry.RegistrySession;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;

class Alive implements Runnable
{
  /**
   * Holds milliseconds once the constructor has run; an alive interval of 30 seconds becomes
   * 30000.
   */
  private int interval;
  /**
   * These flags are always opposite after the first outcome, so a long run of successes or
   * failures logs just one line. Example: success sets log_server false; a later RegistryException
   * logs once and sets it true again.
   */
  private boolean log_server = true;
  private boolean log_error = true;

  public Alive()
  {
    // set configuration parameters

    interval = ConfigDB.getAliveInterval();
    Log.message( "alive interval is " + interval + " seconds." );
    interval = interval * 1000; // seconds to milliseconds
  }

  public void registerToMaster()
  {
    try
    {
      // set reference to master

      RegistrySession s = new RegistrySession( ConfigDB.getMaster() );

      // perform registration for each registered name

      Vector names = ConfigDB.getRegisterAs();

      // Every name is registered with the same URL and path map. A failure on one name skips the
      // names after it for this round.
      for ( int i = 0; i < names.size(); i++ )
      {
        String name = (String)names.elementAt( i );
        s.registerServer( name, ConfigDB.getRegisterURL(), ConfigDB.getPathMap() );

        if ( log_server )
        {
          Log.message( "registered to " + ConfigDB.getMaster() + " as " + name + "." );
          log_server = false;
          log_error = true;
        }
      }
    }

    catch ( RegistryException e1 )
    {
      if ( log_error )
      {
        Log.message( "server " + ConfigDB.getMaster() + " is not available." );
        log_error = false;
        log_server = true;
      }
    }

    catch ( Exception e2 )
    {
      Log.error( "Alive Exception " + e2.toString() );
    }
  }

  public void broadcast()
  {
    // Broadcasting happens only when the option is exactly "ON"; an absent option defaults to
    // "OFF".
    if ( !ConfigDB.getOptionNVL( "AppServer", "BROADCAST", "OFF" ).equals( "ON" ) )
    {
      return;
    }

    MulticastSocket s = null;
    try
    {
      InetAddress group = InetAddress.getByName( "228.5.6.7" );
      // The group address and port must match those in BroadcastListener, or peers never receive
      // the announcement.
      s = new MulticastSocket( 6789 );
      s.joinGroup( group );

      // send broadcast datagram ...

      String msg = ConfigDB.getServerName() + ";" + ConfigDB.getRegisterURL() + ";" +
                   ConfigDB.getPathMap();

      byte[] data = msg.getBytes();
      s.send( new DatagramPacket( data, data.length, group, 6789 ) );

      s.leaveGroup( group );
    }

    catch ( Exception e )
    {
      System.out.println( "e=" + e.toString() );
    }

    finally
    {
      if ( s != null ) s.close();
    }
  }

  public void run()
  {
    // The loop ends only when sleep throws, for example when the thread is interrupted.
    while ( true )
    {
      // An exception in any step skips the remaining steps of this round but not the next round.
      try
      {
        ConfigDB.reload();
        registerToMaster();
        broadcast();
        System.gc();

        if ( ConfigDB.getServerName().equals( "appserver" ) )
        {
          ServerDB.testServers();
        }
      }

      catch ( Exception e0 )
      {
        // ignore ...
      }

      // sleep

      try
      {
        Thread.sleep( interval );
      }

      catch ( Exception e1 )
      {
        break;
      }
    }
  }

  public static void start()
  {
    try
    {
      new Thread( new Alive() ).start();
    }

    catch ( Exception e )
    {
      Log.syserr( "Exception " + e );
    }
  }
}
