/*
 * When the class is first loaded, a staged copy of the native library in the configured bin
 * directory replaces the current one, and the library is then loaded so the native methods below
 * bind to it.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class contains all native implementations addressed
 * by the appserver java code.
 */
public class Native {
	public static final String dll 		= "appserver.dll";
	public static final String dll_new 	= "appserver.dll_new";

	static {
		// check, if there is a new appserver.dll prepared
		if (FileUtil.fileExists(ConfigDB.getBinDir()+"\\"+Native.dll_new)) {
			try {
				FileInputStream in=new FileInputStream(ConfigDB.getBinDir()+"\\"+Native.dll_new);
				FileOutputStream out=new FileOutputStream(ConfigDB.getBinDir()+"\\"+Native.dll);
				// Copies in 2048-byte chunks; the staged file is deleted only once read returns a
				// negative count, meaning the whole file was copied.
				while (true) {
					byte[] buffer = new byte[2048];
					int b = in.read(buffer, 0, buffer.length);
					if (b<0) {
						out.close();
						in.close();
						FileUtil.deleteFile(ConfigDB.getBinDir()+"\\"+Native.dll_new);
						break;
					}
					out.write(buffer, 0, b);
					out.flush();
				}
			}
			catch(Exception e) {
				// On failure the staged file is kept, and loading still goes ahead with whatever
				// library file is in place.
				Log.error("unable to copy appserver.dll_new to appserver.dll: "+e);
			}
		}
		
		// System.load needs an absolute path, built here from the bin directory.
		System.load(ConfigDB.getBinDir()+"\\"+Native.dll);
	}

	public static native long getCurrentProcessId();
	public static native int createProcess(String command);
	public static native int waitProcess(int processId);
	public static native void terminateProcess(int processId);
}
