/*
 * Answers patch requests like PatchImpl, but each entry in the listing is a triple that carries a
 * STRICT or LAZY mode taken from the configured patch directory. Request id 1 walks the configured
 * directories and request id 2 returns one file's bytes from below the root dir. execute fills
 * per-request fields, runs one handler and hands its results to the request; unknown ids get an
 * interface error.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.MD5;
import ch.tormelia.appserver.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class PatchImpl2 {

public static final int INVALID_USER_PASSWORD = 1000;                        
public static final int INSUFFICIENT_PRIVILEGE = 1001;                        
public static final int NO_ACTIVE_SESSION = 1002;                            
public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;                            
public static final int INSUFFICIENT_ORDER_ARGUMENTS = 1004;                     
public static final int INVALID_USER = 1005;                                     
public static final int INTERNAL_ERROR = 1006;
/**
 * Mode words sent with every listing entry; the receiver decides from them how local files are
 * cleaned up.
 */
public static final String STRICT_MODE = "STRICT";
public static final String LAZY_MODE = "LAZY";
                                  
/**
 * Set by each execute call and read by the handlers.
 */
private Request r;
private Vector arguments;
private Vector results;                                  
private Hashtable env;

public void execute(Request r) {

  this.r = r;                                  
  arguments = r.getArguments();
  env = r.getEnv();
  int reqid = r.getRequestId();                                  
  
  switch(reqid)
  {
    case 1:                                  
         getPatches();
         break;                                  
     case 2:                                  
         getPatch();
         break;                                  
     default:
         r.setError(HTTPServer.INTERFACE_ERROR,"unknown or depricated function");
         return;
  }
  
  r.setResults(results);
  return;
}

/**
 * Any mode other than exactly STRICT is sent as LAZY. Each directory adds (path, "DIRECTORY",
 * mode) and each file adds (path, digest, mode), and subdirectories inherit the mode of the entry
 * they came from.
 */
private void getPatches(String reldir, Vector patches, String mode) {
  if (!mode.equals(STRICT_MODE))
    mode = LAZY_MODE;
  // Strips slashes at either end: "/lib/ext/" becomes "lib/ext", which keeps the joined paths free
  // of doubled separators.
  while (reldir.startsWith("/"))
    reldir = reldir.substring(1);
  while (reldir.endsWith("/"))
     reldir = reldir.substring(0,reldir.length()-1);
  String dir = ConfigDB.getRootDir() + "/" + reldir;
  File f = new File(dir);
  String[] files = f.list();
  // A directory that cannot be listed is logged and adds nothing, and the walk goes on with the
  // next configured entry.
  if (files == null) {
    Log.error("directory "+reldir+" not found");
    return;
  }
  patches.addElement(reldir);
  patches.addElement("DIRECTORY");
  patches.addElement(mode);
  for (int i = 0; i < files.length; i++) {
    if (FileUtil.directoryExists(dir+"/"+files[i]))
      getPatches(reldir+"/"+files[i],patches,mode);
    else {
      patches.addElement(reldir+"/"+files[i]);
      patches.addElement(MD5.getFileDigest(dir+"/"+files[i]));
      patches.addElement(mode);
    }
  }
}

public void getPatches(){
  Vector patches = new Vector(300);
  Vector dirs = ConfigDB.getPatchDirs();
  Log.message("Patch2 request received.");
  for (int i = 0; i < dirs.size(); i++) {
    // A configured entry is "dir [mode]"; for example, "patches strict" gives dir "patches" and
    // mode STRICT, and a bare "patches" gives LAZY.
    Vector v = StringUtil.toVector((String) dirs.elementAt(i));
    String dir = (String) v.elementAt(0);
    String mode = null;
    if (v.size() > 1)
      mode = ((String) v.elementAt(1)).toUpperCase();
    else
      mode = LAZY_MODE;
    getPatches(dir,patches,mode);
  }
  // The reply holds one element, the flat list of triples.
  results = new Vector(1);
  results.addElement(patches);
}
                                 
public void getPatch () {
  // Argument 0 is a path relative to the root dir.
  String fname  = ConfigDB.getRootDir() + "/" + (String) arguments.elementAt(0);
  results = new Vector(1);
  // The reply is one element: null when the path is outside the root, is not an existing file, or
  // fails to read; otherwise the file's bytes.
  if (!isInRootDir(fname) || !FileUtil.fileExists(fname)){
    results.addElement(null);
    return;
  }
  try {
    BufferedInputStream requestedPatch = new BufferedInputStream(new FileInputStream(fname));
    long fileLength = FileUtil.getFileSize(fname);
    byte[] buffer = new byte[(int)fileLength];
    requestedPatch.read(buffer,0,(int)fileLength);
    requestedPatch.close();
    results.addElement(buffer);
  }
  catch (Exception e) { results.addElement(null);}
}

/**
 * Canonical paths resolve ".." and links before the prefix test. The added separator keeps a
 * sibling such as root+"2" out, and the root itself is rejected; an IOException gives false.
 */
private static boolean isInRootDir(String fname) {
  try {
    String root = new File(ConfigDB.getRootDir()).getCanonicalPath();
    String path = new File(fname).getCanonicalPath();
    String prefix = root.endsWith(File.separator) ? root : root + File.separator;
    return path.startsWith(prefix);
  }
  catch (IOException e) {
    return false;
  }
}
}
