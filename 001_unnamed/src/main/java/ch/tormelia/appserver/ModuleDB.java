/*
 * Keeps the server's static list of modules. initialize fills the list with the built-in module,
 * then adds each module jar named by a service entry whose server list matches one of this
 * server's registration names. It then calls init on the modules grouped by ascending load order.
 * getModule, getVersions and terminate read the same list after that.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.module.Module;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.SimpleClassLoader;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.util.Map;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ModuleDB {

/**
 * Filled only by initialize: the internal module comes first, then external modules in the key
 * order of the mods table. Within one load-order level, that order is the order in which init is
 * called.
 */
private static Vector modules = new Vector(10);

/**
 * Linear scan on exact name; the first match wins and null means no module has that name.
 */
public static Module getModule(String name) {
 for (int i = 0; i < modules.size(); i++) {
   Module m = (Module) modules.elementAt(i);
   if (m.getName().equals(name))
     return m;
 }
return null;
}

/**
 * Starts with a fixed entry for the server itself and leaves out the module named Internal. A
 * later module with the same name overwrites an earlier entry.
 */
public static Hashtable getVersions() {
  Map versions = new Map(10);
  versions.put("AppServer","1.9e");
  for (int i = 0; i < modules.size(); i++) {
    Module m = (Module) modules.elementAt(i);
    if (!m.getName().equals("Internal")) 
      versions.put(m.getName(),m.getVersion());
  }
return versions;
}

private static Vector loadServices() {
 String sfile = ConfigDB.getServiceFile();
 return (Vector) SerialInputStream.loadObject(sfile);
}

/**
 * The list is split by StringUtil.toVector and each entry is compared exactly; a null list matches
 * nothing.
 */
private static boolean isInStringList(String s, String sl) {
  if (sl == null)
    return false;
  Vector v = StringUtil.toVector(sl);
  for (int j = 0; j < v.size(); j++) {
    if (((String) v.elementAt(j)).equals(s))
      return true;
  }
return false;
}

private static void loadInternalModule() {
  modules.add(new InternalModule());
}

private static void loadExternalModules() {
  Vector services = loadServices();
  // Without a service list no module set can be worked out, so the process exits with status 1.
  if (services == null) {
    Log.syserr("unable to load service file");
    System.exit(1);
  }
  // Used as a set: keys are module names and values are empty, so a module named by several
  // services is loaded once.
  Hashtable mods = new Hashtable(10);
  for (int i = 0; i < services.size(); i++) {
   Hashtable s = (Hashtable) services.elementAt(i);
   Vector server_names = ConfigDB.getRegisterAs();
   boolean registered = false;
   for (int j = 0; j < server_names.size(); j++) {
     String server_name = (String) server_names.elementAt(j);
     // A service applies here when any registration name is in its server list; for example, names
     // [A, B] match a server list that contains B.
     if (isInStringList(server_name,(String) s.get("server"))) {
       registered = true;
       break;
     }
   }
   if (registered && s.get("module") != null) {
     Vector ms = StringUtil.toVector((String) s.get("module"));
     for (int j = 0; j < ms.size(); j++)
       mods.put(ms.elementAt(j),"");
   }
  }
  // process list of modules to be loaded
  Enumeration e = mods.keys();
  while (e.hasMoreElements()) {
    String m = (String) e.nextElement();
    String fname = m + ".jar";
    // The user dir's bin folder takes precedence over the bin dir; a module with no jar in either
    // is skipped without a log line.
    if (FileUtil.fileExists(ConfigDB.getUserDir()+"/bin/"+fname))
      fname = ConfigDB.getUserDir()+"/bin/"+fname;
    else
      if (FileUtil.fileExists(ConfigDB.getBinDir()+"/"+fname))
        fname = ConfigDB.getBinDir()+"/"+fname;
      else
        continue;
    Log.message("load module "+fname);
    try {
      URL[] urls = new URL[1];
      urls[0] = new URL("file",null,fname);
      // Each module gets its own loader whose parent is the main class's loader, so module code
      // can resolve server classes.
      SimpleClassLoader cl = new SimpleClassLoader(urls,Class.forName("ch.tormelia.appserver.AppServerMain").getClassLoader());
      // The class name comes from the jar file name via FileUtil.getFileName2; a failure is logged
      // and the remaining modules still load.
      Module mod = (Module) cl.loadClass(FileUtil.getFileName2(fname),true).newInstance();
      modules.add(mod);
    }
    catch (Exception ex) {
      Log.error("unable to load module", ex);
    }
  }
}

/**
 * Only modules whose load order equals this level are initialised. During init the thread context
 * class loader is the module's own loader, and it is put back afterwards.
 */
private static void initModules(int loadorder) {
  for (int i = 0; i < modules.size(); i++) {
    Module m = (Module) modules.elementAt(i);
    if (m.getLoadOrder() == loadorder) {
      Log.message("--------------------------------------");
      Log.message("module "+m.getName()+" "+m.getVersion());
      Log.message("--------------------------------------");
      ClassLoader tcl = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(m.getClass().getClassLoader());
      m.init(AppServerMain.getAppServer());
      Thread.currentThread().setContextClassLoader(tcl);
    }
  }
}

private static void initModules() {
  int max_loadorder = 0;
  for (int i = 0; i < modules.size(); i++) {
    Module m = (Module) modules.elementAt(i);
    if (m.getLoadOrder() > max_loadorder)
      max_loadorder = m.getLoadOrder();
  }
  // Levels run from 0 up to the highest one found; for example, levels {0, 2} give passes 0, 1 and
  // 2, and pass 1 does nothing. Modules with a negative load order are never initialised.
  for (int j = 0; j <= max_loadorder; j++)
    initModules(j);
  if (modules.size() > 0) 
    Log.message("--------------------------------------");
}

/**
 * The order matters: all modules are loaded before any init runs, and the HTTP server listings are
 * shown only after init.
 */
public static void initialize() {
  Log.message("initializing ModuleDB ...");
  Log.incNestLevel();
  loadInternalModule();
  loadExternalModules();
  initModules();
  Log.decNestLevel();
  HttpDB.displayGETServers();
  HttpDB.displayPOSTServers();
}

/**
 * Modules are terminated in list order, not grouped by load order.
 */
public static void terminate() {
  for (int i = 0; i < modules.size(); i++) 
    ((Module) modules.elementAt(i)).terminate();
}

}
