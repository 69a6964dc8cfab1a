/*
 * Runs a background thread that pulls the patch listing from the configured patch source, then
 * writes new or changed files below the root dir. Under directories in STRICT mode it also deletes
 * local entries that the listing does not name. The listing is read as triples of path, digest or
 * "DIRECTORY", and mode. Each file is downloaded through its own PatchSession and checked against
 * its digest. Writing any jar ends with SysUtil.exit.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.MD5;
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.service.appserver.patch.PatchSession;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Patcher implements Runnable {

 /**
  * The running thread; non-null between start and stop, which is what isEnabled reports.
  */
 private static Thread Patcher = null;
 /**
  * Reset at the start of each install run and read by run for its summary line.
  */
 private static int installCount = 0;
 private static int deleteCount = 0;
 private static String STRICT_MODE = "STRICT";

 public static boolean isEnabled() {
  return Patcher != null;
 }

  /**
   * Any failure gives null, which makes that install run do nothing.
   */
  private Vector getPatches() {
        PatchSession patchRun;
        Vector resultsV;
       try {
         patchRun = new PatchSession(ConfigDB.getPatchSource());
         resultsV = patchRun.getPatches();
         return resultsV;
       }  catch (Exception e) {
          return null;
       }
    }

  /**
   * Opens a new session for each file; an error is logged and gives null.
   */
  private byte[] getPatch(String fname) {
        byte[] buffer;
        PatchSession patchRun;
        try {
          patchRun = new PatchSession(ConfigDB.getPatchSource());
          buffer = patchRun.getPatch(fname);
          return buffer;
       } catch (Exception e) {
           Log.error("getPatch()",e);
           return null;
       }
    }

/**
 * Keys in the keep tables are full paths built as root+"/"+relative, so they must match
 * dir+"/"+name exactly. A subdirectory that is not kept is deleted as a whole; a kept one is
 * searched in turn.
 */
private void deleteFiles(String dir, Hashtable dirs, Hashtable files) {
  File f = new File(dir);
  String[] fs = f.list();
  if (fs == null)
    return;
  for (int i = 0; i < fs.length; i++) {
    String fname = dir + "/" + fs[i];
    if (FileUtil.directoryExists(fname)) {
      if (dirs.get(fname) == null) {
        FileUtil.deleteDirectory(fname);
        Log.message("directory "+fname+" deleted.");
        deleteCount++;
      }
      else
        deleteFiles(fname,dirs, files);
    }
    else {
      if (files.get(fname) == null) {
        FileUtil.deleteFile(fname);
        Log.message("file "+fname+" deleted.");
        deleteCount++;
      }
    }
  }
}

  private synchronized void installPatches(){

    Vector patches = getPatches();

    if (patches == null)
      return;

    installCount = 0;
    deleteCount = 0;
    boolean reboot = false;
    String localdir = ConfigDB.getRootDir();

    Hashtable delete_dirs = new Hashtable(100);
    Hashtable delete_files = new Hashtable(1000);

    // Steps through the listing three elements at a time: path, then digest or "DIRECTORY", then
    // mode.
    for (int i = 0; i < patches.size(); i += 3) {

      String mode = (String) patches.elementAt(i+2);
      String fname = (String) patches.elementAt(i);
      String filename = localdir+"/"+fname;
      // A path that is already a local directory is kept from deletion only in STRICT mode;
      // nothing is installed for it.
      if (FileUtil.directoryExists(filename)) {
        if (mode.equals(STRICT_MODE))
          delete_dirs.put(filename,"on");
      }
      else {  // no existing local directory: new directory or file
        String md5 = (String) patches.elementAt(i+1);
	// A new directory counts as one install and, in STRICT mode, is kept from deletion.
	if (md5.equals("DIRECTORY")) {
 		FileUtil.createDirectory(filename);
        if (mode.equals(STRICT_MODE))
          delete_dirs.put(filename,"on");
        Log.message("patch directory "+fname+" created");
				installCount++;
	}
	else {
          // STRICT files are kept from deletion even when their download fails below.
          if (mode.equals(STRICT_MODE))
            delete_files.put(filename,"on");
          // Downloads only when the file is missing or its local digest differs from the listed
          // one.
          if ((!FileUtil.fileExists(filename)) || !MD5.getFileDigest(filename).equals(md5)) {
      	       Log.message("downloading patch for "+filename+" ...");
		   byte[] buffer = getPatch(fname);
                   if (buffer == null)
                      Log.error("no patch data for "+fname+".");
                   else {

                   // The download is checked against the listed digest before anything is written;
                   // a mismatch is logged and the file skipped.
                   if (!MD5.getBufferDigest(buffer).equals(md5))
                     Log.error("corrupted patch for "+fname+" ingored.");
                   else {
                    try {
		      FileOutputStream out = new FileOutputStream(filename);
		      out.write(buffer);
		      out.flush();
		      out.close();
                      Log.message("patch downloaded to "+filename+".");
                      // Writing a jar marks the run for a process exit at the end.
                      if (filename.toLowerCase().endsWith(".jar"))
                        reboot = true;
                      installCount++;
	            } catch (Exception e) {
                      Log.error("unable to save patch for "+filename+" ("+e.toString()+").");
	            }
                   }
                 }
        }
      }
    }
  }

  // Cleanup runs only after all downloads, starting from each directory kept under STRICT mode.
  Enumeration e = delete_dirs.keys();
  while (e.hasMoreElements())
    deleteFiles((String) e.nextElement(),delete_dirs,delete_files);

  if (reboot)
    SysUtil.exit();
}

/**
 * Each pass installs only while the patcher is on in the config; exceptions are logged and the
 * loop goes on. An interval of 0 or less stops after one pass; an interval of 60 sleeps 60000 ms.
 * An interrupt ends the thread.
 */
public void run() {
  try {
    while (true) {
      try {
        if (ConfigDB.getPatcher()) {
          Log.message("installing patches from "+ConfigDB.getPatchSource()+" ...");
          installPatches();
          if (installCount == 0)
            Log.message("no patches installed from "+ConfigDB.getPatchSource() + " ("+deleteCount+" deleted).");
          else
            Log.message(""+installCount+" patches installed from "+ConfigDB.getPatchSource()+ " ("+deleteCount+" deleted).");
        }
      }
      catch (Exception je) {
        Log.error("Patcher exception",je);
      }
      if (ConfigDB.getPatchInterval() <= 0) {
        Log.message("patcher stopped.");
        return;
      }
      java.lang.Thread.sleep (ConfigDB.getPatchInterval()*1000);
    }
  }
  catch (InterruptedException ie) {}
}

public static void start() {
  Patcher = new Thread(new Patcher());
  Patcher.start();
}

/**
 * Interrupting wakes the sleep in run, which ends the thread; clearing the field makes isEnabled
 * false.
 */
public static void stop() {
  Patcher.interrupt();
  Patcher = null;
}
}
