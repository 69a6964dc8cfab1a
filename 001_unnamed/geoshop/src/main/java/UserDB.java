/*
 * UserDB keeps each user as a serialized object in a "<name>.usr" file in the configured users
 * directory and turns a login into a user object. getUser passes the name and password to
 * loadUser. loadUser handles an optional "admin:user" form, then picks the local file or an
 * external login script according to the LOAD_USER option, and finally merges in the settings of
 * the user's base user. If that fails, getUser falls back to DEFAULT_USER. Saving, deleting and
 * local loading resolve paths through userFile, which rejects names that resolve outside the users
 * directory.
 */
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserDB {
  public static Vector getAllPrivileges() {
    Vector privs;
    
    // The list holds fixed privilege names plus one "upload_<model>" entry per model from ModelDB,
    // placed before the install_* entries; with models A and B it gets "upload_A" and "upload_B".
    privs = new Vector(10);
    privs.addElement("admin");
    privs.addElement("order");
    privs.addElement("client");
    privs.addElement("multi");
    privs.addElement("change_password");
    privs.addElement("info");
    privs.addElement("print");
    privs.addElement("plot");
    privs.addElement("measure");
    privs.addElement("magnifier");
    Enumeration e = ModelDB.getModels().elements();
    while (e.hasMoreElements()) {
      IServerModel m = (IServerModel)e.nextElement();
      privs.addElement("upload_" + m.getModelName());
    }
    privs.addElement("install_model");
    privs.addElement("install_script");
    privs.addElement("install_product");
    return privs;
  }

  //
  // merge two Vectors
  //
  private static Vector mixVector(Vector v1, Vector v2) {
    if (v1 == null) { return v2; }
    if (v2 == null) { return v1; }
    // v1 itself is extended and returned, not copied, and duplicates are kept: [a,b] merged with
    // [b,c] gives [a,b,b,c].
    Vector v = v1;
    Enumeration e = v2.elements();
    while (e.hasMoreElements()) {
      v.add(e.nextElement());
    }
    return v;
  }

  //
  // merge two Hashtables
  //
  private static Hashtable mixHashtable(Hashtable h1, Hashtable h2) {
    if (h1 == null) { return h2; }
    if (h2 == null) { return h1; }
    // h1 is changed in place and entries of h2 overwrite equal keys, so in mixUser the user's
    // values win over the base's: {x=1} mixed with {x=2} gives {x=2}.
    Hashtable h = h1;
    Enumeration e = h2.keys();
    while (e.hasMoreElements()) {
      String k = (String)e.nextElement();
      h.put(k, h2.get(k));
    }
    return h;
  }

  //
  // mix user with base
  //
  private static void mixUser(IServerUser base, IServerUser usr) {
    // prefix
    if (usr.getPrefix() == null) { usr.setPrefix(base.getPrefix()); }
    // file filter
    usr.setFileFilter(mixHashtable(base.getFileFilter(), usr.getFileFilter()));
    // privileges
    usr.setPrivileges(mixVector(base.getPrivileges(), usr.getPrivileges()));
    // queries
    usr.setQueries(mixVector(base.getQueries(), usr.getQueries()));
    // views
    usr.setViews(mixVector(base.getViews(), usr.getViews()));
    // products
    usr.setProducts(mixVector(base.getProducts(), usr.getProducts()));
    // preferences
    usr.setPreferences(mixHashtable(base.getPreferences(), usr.getPreferences()));
  }

  //
  // build the file name of a user inside the users directory
  //
  private static String userFile(String name) {
    String dir = ConfigDB.getUsersDir();
    String path = dir + "/" + name + ".usr";
    try {
      // Both paths are canonicalized and the directory gets a trailing separator, so a name like
      // "../x" or a sibling directory such as "users2" fails the prefix test and yields null.
      String base = new File(dir + "/").getCanonicalPath();
      if (!base.endsWith(File.separator)) { base = base + File.separator; }
      if (!new File(path).getCanonicalPath().startsWith(base)) { return null; }
    } catch (IOException e) {
      // A failed canonicalization is treated like a rejected name: callers see null.
      return null;
    }
    return path;
  }

  //
  // load a user file from the users directory
  //
  private static Object loadUserFile(String name) {
    String path = userFile(name);
    if (path == null) { return null; }
    return SerialInputStream.loadObject(path);
  }

  //
  // load user data from local User DB
  //
  private static IServerUser loadLocalUser(String admin_name, String user_name, String password) {
    IServerUser usr = 
      (IServerUser)loadUserFile(user_name);
    // A missing file is only logged when a password was supplied; with a null password the null is
    // returned silently.
    if (usr == null && password != null) {
      Log.security("invalid user " + user_name);
    } else
    if (admin_name == null && password != null && !password.equals(usr.getPassword())) {
      // Reached when the file loaded or the password is null; the password is compared only for a
      // direct login with a password, so an admin-prefixed lookup or a null password returns the
      // stored user unchecked.
      Log.security("invalid password for user " + user_name);
      usr = null;
    }
    return usr;
  }

  //
  // load user data by running a login script
  //
  private static IServerUser loadUserByScript(String admin_name, String user_name, String password, String script) {
    IServerUser usr = null;
    // Null admin name and password are passed as empty strings; check_password is set only for a
    // direct login with a password.
    ICS ics = new ICS();
    ics.setOpt("script", script);
    ics.setOpt("user", user_name);
    if (admin_name != null) { ics.setOpt("admin_user", admin_name); } 
    else                    { ics.setOpt("admin_user", ""); }
    if (password != null) { ics.setOpt("password", password); }
    else                  { ics.setOpt("password", ""); }
    if (admin_name == null && password != null) { ics.setOpt("check_password", ""); }
    // The result comes back through a temporary file: a user object means success, a String is a
    // security message, anything else is logged as a script error.
    String output = FileUtil.createTempFile() + ".usr";
    ics.setOpt("output", output);
    if (ics.run(false)) {
      Object obj = SerialInputStream.loadObject(output);
      if (obj instanceof IServerUser) {
        usr = (IServerUser)obj;
      } else
      if (obj instanceof String) {
        Log.security((String)obj);
      } else {
        Log.error("error in login script " + script);
      }
    } else {
      String message = (String)SerialInputStream.loadObject(output);
      if (message != null) {
        Log.security(message);
      } else {
        Log.error("error in login script " + script);
      }
    }
    // The temporary output file is removed on every path before returning.
    FileUtil.deleteFile(output);
    return usr;
  }

  //
  // load user data
  //
  private static IServerUser loadUser(String name, String password) {
    IServerUser usr = null;
    // Only a colon after the first character splits the name: "root:bob" gives admin "root" and
    // user "bob", while ":bob" stays a plain name. The admin is checked with admin_name null, so
    // its password is compared and it must hold the admin privilege.
    int index = name.indexOf(":");
    String admin_name = null;
    String user_name = name;
    if (index > 0) {
      admin_name = name.substring(0, index);
      user_name = name.substring(index + 1);
      IServerUser admin = loadLocalUser(null, admin_name, password);
      if (admin == null) {
        return null;
      } else if (!admin.hasAdminPrivilege()) {
        Log.security("user " + admin_name + " has no admin privilege");
        return null;
      }
    }
    // LOAD_USER is "pattern,script", split at the last comma; without a comma (or with one at the
    // start) the pattern is "*" and the whole value is the script. For example "guest*,s" gives
    // pattern "guest*" and script "s".
    String load_user = ConfigDB.getOption("LOAD_USER");
    if (load_user != null) {
      String pattern = null;
      String script = null;
      index = load_user.lastIndexOf(",");
      if (index > 0) {
        pattern = load_user.substring(0, index);
        script = load_user.substring(index + 1);
      } else {
        pattern = "*";
        script = load_user;
      }
      // With "unknown_user", the script runs only for names that have no local file.
      if (pattern.equals("unknown_user")) {
        if (loadUserFile(user_name) == null) {
          usr = loadUserByScript(admin_name, user_name, password, script);
        } else {
          usr = loadLocalUser(admin_name, user_name, password);
        }
      } else
      if (pattern.equals("unknown_password")) {
        // With "unknown_password", a local file is required (otherwise the result is null); a
        // non-empty stored password is checked locally, an empty or null one goes to the script.
        usr = (IServerUser)loadUserFile(user_name);
        if (usr != null) {
          if (usr.getPassword() != null && !usr.getPassword().equals("")) {
            usr = loadLocalUser(admin_name, user_name, password);
          } else {
            usr = loadUserByScript(admin_name, user_name, password, script);
          }
        }
      } else {
        // Any other pattern is matched with wildcards against the user name, not the
        // admin-prefixed name.
        if (StringUtil.matchesWithWildcards(user_name, pattern)) {
          usr = loadUserByScript(admin_name, user_name, password, script);
        } else {
          usr = loadLocalUser(admin_name, user_name, password);
        }
      }
    } else {
      usr = loadLocalUser(admin_name, user_name, password);
    }
    // load base user
    if (usr != null) {
      // The base user is loaded by name without a password check. A missing base file leaves the
      // user unmerged.
      String based = usr.getBase();
      if (based != null) {
        IServerUser base = 
          (IServerUser)loadUserFile(based);
        if (base != null) {
          // mixUser fills a missing prefix and merges collections, with the user's values winning;
          // merged vectors are the base's own vectors extended by the user's.
          mixUser(base, usr);
        }
      }
    }
    return usr;
  }
  
  //
  // save user data to local DB
  //
  private static void saveUser(IServerUser user) {
    // A rejected name is silently not saved, yet createUser and updateUser still return true.
    String path = userFile(user.getName());
    if (path == null) { return; }
    SerialOutputStream.saveObject(path, user); 
  }

  //
  // initialize User DB
  //
  public static void initialize() {
    Log.message("initializing UserDB ...");
    Log.incNestLevel();
    // Loading every user with logging only reports the files at startup; the returned list is
    // discarded.
    if (!ConfigDB.fastBoot()) { getUsers(true); }
    Log.decNestLevel();
  }

  //
  // create a new user
  //
  public static boolean createUser(IServerUser user) {
    saveUser(user);
    return true;
  }
  public static IServerUser createUser(String user, String password) {
    // New users get the "client" privilege, empty order and search preferences, and a range
    // covering the data index.
    IServerUser u = new IServerUser();
    u.setName(user);
    u.setPassword(password);
    u.setPrivilege("client");
    Hashtable prefs = new Hashtable(10);
    prefs.put("order.name1", "");
    prefs.put("order.name2", "");
    prefs.put("order.adr1", "");
    prefs.put("order.adr2", "");
    prefs.put("order.zip", "");
    prefs.put("order.city", "");
    prefs.put("order.country", "");
    prefs.put("order.tel", "");
    prefs.put("order.fax", "");
    prefs.put("order.email", "");
    prefs.put("order.product", "");
    prefs.put("order.remark", "");
    prefs.put("search.query", "");
    u.setPreferences(prefs);
    // calcMinMax runs before the min/max getters so that the range reflects the current data.
    DataIndex.calcMinMax();
    u.setRange(DataIndex.getMinX(), DataIndex.getMinY(), 
               DataIndex.getMaxX(), DataIndex.getMaxY());
    createUser(u);
    return u;
  }

  //
  // update an existing user
  //
  public static boolean updateUser(IServerUser user) {
    saveUser(user);
    return true;
  }

  //
  // delete user
  //
  public static boolean deleteUser(String user) {
    // Returns false only for a rejected name; the outcome of the file deletion is not checked.
    String path = userFile(user);
    if (path == null) { return false; }
    FileUtil.deleteFile(path);
    return true;
  }

  //
  // get user data from local BD
  //
  public static IServerUser getUser(String user, String password) {
    IServerUser u = null;
    u = loadUser(user, password);
    if (u == null) {
      String default_user = ConfigDB.getOption("DEFAULT_USER");
      if (default_user == null) {
        return null;
      }
      // The fallback user is loaded with a null password, so no local password comparison is made.
      u = loadUser(default_user, null);
      if (u == null) {
        return null;
      } else {
        return u;
      }
    } else {
      return u;
    }
  }

  //
  // get user data from administrator
  //
  public static IServerUser getUser(String user) {
    // get admin
    IServerUser admin = 
      (IServerUser)SerialInputStream.loadObject(
        ConfigDB.getUsersDir() + "/" + ConfigDB.getAdminUser() + ".usr");
    // The admin file is read directly and its stored password is reused, so the admin check in
    // loadUser compares that password with itself.
    if (admin == null) { return null; }
    // get user from admin
    return loadUser(admin.getName() + ":" + user, admin.getPassword());
  }

  //
  // get all User Data
  //
  public static Vector getUsers(boolean log) {
   Vector users = new Vector(50);
   IServerUser u = null;
   File f = new File(ConfigDB.getUsersDir());
   String[] usr = f.list();
   // Only entries with the "usr" extension are loaded; files that load as null are skipped.
   for (int i = 0; i < usr.length; i++) {
     if (FileUtil.getExtension(usr[i]).compareTo("usr") == 0) {
       if (log) { Log.message("loading " + usr[i] + " ..."); }
       u = (IServerUser)SerialInputStream.loadObject(ConfigDB.getUsersDir() + "/" + usr[i]);
       if (u != null) { users.add(u); }
     }
   }
   return users;
  }
  public static Vector getUsers() {
    return getUsers(false);
  }
}
