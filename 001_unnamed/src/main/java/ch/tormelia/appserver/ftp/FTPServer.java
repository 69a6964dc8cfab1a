/*
 * Accepts FTP client connections and hands each accepted socket to a ThreadPool built with size 10
 * and the FTPConnection class. start() must run first: it fills the static pool and
 * listening-socket fields, then launches one thread whose run() loops on accept without end.
 */
package ch.tormelia.appserver.ftp;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.appserver.util.ThreadPool;

import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

public class FTPServer implements Runnable {
	private static ServerSocket ssock;
	private static ThreadPool tp;

	public void run(){

		while(true) {
			try{			
				Socket s = ssock.accept();	
				// An exception from accept or doWork is logged and the loop goes on, so one bad
				// connection does not stop the listener.
				tp.doWork(s);
			}catch(Exception e){
				Log.error("FTPServer exception ", e);
			}
		}
		
	} 
	//----------------------------------------------

	public static boolean start() {

		try{
			tp = new ThreadPool(10, Class.forName("ch.tormelia.appserver.ftp.FTPConnection"));
		}catch(Exception e){
			Log.error("class FTPConnection not found.");
			SysUtil.exit();
		}

		int port = ConfigDB.getFTPPort();
		try {
			port = ConfigDB.getFTPPort();
			ssock = new ServerSocket(port);
			new Thread(new FTPServer()).start();
			Log.message("FTPServer started on port " + port + "."); 
			return true;
		}catch(BindException e1){
			Log.error("port " + port + " already in use on host " + ConfigDB.getHost());
		}catch(Exception e2){
			Log.error(e2.toString());
		}
		return false;
	}

}
