/*
 * Waits for multicast announcements from other servers and adds each sender to ServerDB. Each loop
 * round opens a fresh socket, joins the group, receives one datagram, registers the server, and
 * closes the socket. Any failure is logged and the loop continues, so the thread never ends on its
 * own.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.StringUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Vector;

class BroadcastListener
  implements Runnable
{
/**
 * Register the server announced by a message of the form name;url;pathmap.
*/

  public void processMessage( String message )
  {
    // The fields are read by position as name, URL and path map. A message with fewer than three
    // fields throws, and run logs the exception.
    Vector args = StringUtil.toVector( message, ";" );
    ServerDB.addServer( (String)args.elementAt( 0 ), (String)args.elementAt( 1 ), (String)args.elementAt( 2 ) );
  }

  public void run()
  {
    while ( true )
    {
      MulticastSocket s = null;
      try
      {
        InetAddress group = InetAddress.getByName( "228.5.6.7" );
        s = new MulticastSocket( 6789 );
        s.joinGroup( group );

        // receive broadcast datagram ...

        byte[] buf = new byte[ 512 ];

        // The buffer is 512 bytes, so a longer datagram is truncated and its last field is cut
        // short.
        DatagramPacket recv = new DatagramPacket( buf, buf.length );

        s.receive( recv );

        processMessage( new String( recv.getData(), 0, recv.getLength() ) );

        s.leaveGroup( group );
      }

      catch ( Exception e )
      {
        Log.error( "BroadcastListener", e );
      }

      finally
      {
        if ( s != null ) s.close();
      }
    }
  }

  public static void start()
  {
    try
    {
      new Thread( new BroadcastListener() ).start();
    }

    catch ( Exception e )
    {
      Log.syserr( "Exception " + e );
    }
  }
}
