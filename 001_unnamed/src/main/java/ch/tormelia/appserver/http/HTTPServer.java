package ch.tormelia.appserver.http;

import ch.tormelia.appserver.security.AppServerKeyManager;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.appserver.util.ThreadPool;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

/**
 * The HTTPServer class is used to accept incoming connections to
 * the webserver and hand them over to the ThreadPool pattern. This class can
 * be used to accept connections from other application/protocol that the HTTP
 * protocol (but of course HTTP is implemented).
 */
public class HTTPServer implements Runnable {
    /** constants OK (no error) */
    public final static int OK					  = 0;

    /** constants UNKNOWN_ERROR */
    public final static int UNKNOWN_ERROR  		  = 1;

    /** constants NETWORK_ERROR */
    public final static int NETWORK_ERROR  		  = 2;

    /** constants INTERFACE_ERROR */
    public final static int INTERFACE_ERROR  	  = 3;

    /** constants SERVER_ERROR */
    public final static int SERVER_ERROR  		  = 4;

    /** HTTPServer's ServerSocket */
    private ServerSocket ss;

    /** HTTPServer's ThreadPool */
    private ThreadPool tp;

    /**
     * create a new HTTPServer on the given ServerSocket
     *
     * @param s the ServerSocket used for the HTTPServer
     */
    public HTTPServer(ServerSocket s) {
        // The stored socket is the only listener this instance accepts on; start() creates one
        // HTTPServer per port.
        ss = s;
        try {
            // Every accepted socket is handed to a pool that is given the HTTPRequest class by
            // name; the pool size comes from THREAD_POOL_SIZE (100 when unset). If the class
            // cannot be loaded, the error is logged and SysUtil.exit is called.
            tp = new ThreadPool(ConfigDB.getThreadPoolSize(), Class.forName("ch.tormelia.appserver.http.HTTPRequest"));
        } catch (Exception e) {
            Log.error("class HTTPRequest not found.");
            Log.message(e.toString());
            SysUtil.exit();
        }
    }

    /**
     * when this method is invoked it asks the local ServerSocket to accept
     * an incoming connection, and then it finally does a ThreadPool.doWork() to
     * handle the incoming connection. the HTTPServer is a endless loop.
     */
    public void run() {
        // The loop has no exit. An exception from accept or doWork is logged and the next
        // connection is accepted, so one failing connection does not stop the listener.
        while( true ) {
            try {
                Socket s = ss.accept();
                tp.doWork(s);
            } catch( Exception e ) {
                Log.error("HTTPServer exception", e);
            }
        }
    }

    private static SSLContext createSSLContext(String serveralias) {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            KeyStore ks = KeyStore.getInstance("jks");
            // The keystore is read from ssl/keystore under the user directory, with the password
            // SSL_PASSWORD.
            char[] password = ConfigDB.getOptionNVL("SSL_PASSWORD", "<keystore-password>").toCharArray();
            FileInputStream ksf = new FileInputStream(ConfigDB.getUserDir()+"/ssl/keystore");
            ks.load(ksf, password);
            ksf.close();
            kmf.init(ks,password);
            // Only the first key manager from the factory is wrapped, together with the configured
            // certificate alias.
            KeyManager[] aliasKeyManagers = new KeyManager[]{
            	new AppServerKeyManager((X509KeyManager)kmf.getKeyManagers()[0], serveralias)
			};
            // default trust managers are used for any client certificates
            sc.init(aliasKeyManagers, null, new SecureRandom());
            return sc;
        }
        catch(Exception e) {
            // On any failure here the SSL listener cannot start, so the error is logged and
            // SysUtil.exit is called.
            Log.syserr("unable to create SSL context for alias "+serveralias+" "+e.toString());
            SysUtil.exit();
            // Needed for the method to compile after the catch block.
            return null;
        }
    }

    /**
     * this method is used to start an HTTPServer. It creates an HTTPServer
     * instance and runs it in a separate thread.
     *
     * @return boolean true if the HTTPServer is started successfully, false if an error occoured.
     */
    public static boolean start() {
        // Each listener is tried in its own try block, so a failure on one port still lets the
        // others start; status turns false if any of them fails.
        boolean status = true;

        int http_port = ConfigDB.getHTTPPort();
        int ssl_port = ConfigDB.getSslPort();
        int admin_port = ConfigDB.getAdminPort();
        try {
            // A port of zero or less turns the plain HTTP listener off.
            if( http_port > 0 ) {
                new Thread(new HTTPServer(new ServerSocket(http_port))).start();
                Log.message("HTTPServer started on port " + http_port + ".");
            }
        } catch( BindException e1 ) {
            Log.error("port " + http_port + " already in use on host " + ConfigDB.getHost());
            status = false;
        } catch( Exception e2 ) {
            Log.error(e2.toString());
            status = false;
        }
        try {
            // SSL_PORT defaults to -1, so the SSL listener starts only when a port is configured.
            if( ssl_port > 0 ) {
                // SSL_CERT names the key alias; it is "default" when unset.
                String alias = ConfigDB.getOptionNVL("SSL_CERT", "default");
                SSLContext sc = createSSLContext(alias);
                ServerSocket ss = sc.getServerSocketFactory().createServerSocket(ssl_port);

                new Thread(new HTTPServer(ss)).start();
                Log.message("SSLServer started on port " + ssl_port + " (cert="+alias+").");
            }
        } catch( BindException e1 ) {
            Log.error("SSL port " + ssl_port + " already in use on host " + ConfigDB.getHost());
            status = false;
        } catch( Exception e2 ) {
            Log.error(e2.toString());
            status = false;
        }
        try {
            // ADMIN_PORT defaults to the HTTP port, so normally no separate admin listener is
            // opened and admin requests arrive on the HTTP or SSL listener.
            if( admin_port != http_port && admin_port != ssl_port ) {
                new Thread(new HTTPServer(new ServerSocket(admin_port))).start();
                Log.message("AdminServer started on port " + admin_port + ".");
            }
        } catch( BindException e1 ) {
            Log.error("admin port " + admin_port + " already in use on host " + ConfigDB.getHost());
            status = false;
        } catch( Exception e2 ) {
            Log.error(e2.toString());
            status = false;
        }
        return status;
    }
}
