package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.ICS;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * implements a user database.
 */
public class UserDB {

    public static Vector getAllPrivileges() {

        Vector privs = new Vector(10);
        privs.addElement("admin");
        privs.addElement("order");
        privs.addElement("client");
        privs.addElement("multi");
        privs.addElement("change_password");
        privs.addElement("info");
        privs.addElement("print");
        privs.addElement("install_model");
        privs.addElement("install_script");
        privs.addElement("install_product");

        return privs;
    }

    /**
     * combines two non-null vectors; if one of the
     * vector is null, returns the other vector.
     */
    private static Vector mixVector(Vector v1, Vector v2) {

        if (v1 == null) {
            return v2;
        }
        if (v2 == null) {
            return v1;
        }

        Vector v = v1;
        Enumeration e = v2.elements();
        while (e.hasMoreElements()) {
            v.add(e.nextElement());
        }
        return v;
    }

    /**
     * combines two non-null hashtables; if one of the
     * hashtable is null, returns the other hashtable.
     */
    private static Hashtable mixHashtable(Hashtable h1, Hashtable h2) {

        if (h1 == null) {
            return h2;
        }
        if (h2 == null) {
            return h1;
        }

        Hashtable h = h1;
        Enumeration e = h2.keys();
        while (e.hasMoreElements()) {
            String k = (String) e.nextElement();
            h.put(k, h2.get(k));
        }
        return h;
    }

    /**
     * mixes user with base user.
     */
    private static void mixUser(IServerUser base, IServerUser usr) {
        if (usr.getPrefix() == null) {
            usr.setPrefix(base.getPrefix());
        }
        usr.setPrivileges(mixVector(base.getPrivileges(), usr.getPrivileges()));
        usr.setQueries(mixVector(base.getQueries(), usr.getQueries()));
        usr.setViews(mixVector(base.getViews(), usr.getViews()));
        usr.setProducts(mixVector(base.getProducts(), usr.getProducts()));
        usr.setPreferences(mixHashtable(base.getPreferences(), usr.getPreferences()));
    }

    /**
     * returns the file of the given user in the user db, or null if
     * the name does not denote a file directly inside the user db.
     */
    private static String getUserFile(String name) {
        if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)) {
            return null;
        }
        return ConfigDB.getUsersDir() + "/" + name + ".usr";
    }

    /**
     * loads the stored object of the given user from the user db.
     */
    private static Object loadUserFile(String name) {
        String file = getUserFile(name);
        if (file == null) {
            return null;
        }
        return SerialInputStream.loadObject(file);
    }

    /**
     * loads a user from local user db.
     */
    private static IServerUser loadLocalUser(String admin_name, String user_name, String password) {

        // get specified user from user db
        IServerUser usr = (IServerUser) loadUserFile(user_name);

        // check if user found
        if (usr == null && password != null) {
            Log.security("invalid user " + user_name);

        } else {

            if (admin_name == null && password != null) {
                // check password - skipped if an admin opens the session
                if (!password.equals(usr.getPassword())) {
                    Log.security("invalid password for user " + user_name);
                    usr = null;
                }
            }
        }
        return usr;
    }

    /**
     * loads user by script.
     */
    private static IServerUser loadUserByScript(String admin_name, String user_name, String password,
            String script) {

        IServerUser usr = null;

        ICS ics = new ICS();

        ics.setOpt("script", script);

        ics.setOpt("user", user_name);

        // set admin user name if given
        if (admin_name != null) {
            ics.setOpt("admin_user", admin_name);
        } else {
            ics.setOpt("admin_user", "");
        }

        // add password if given
        if (password != null) {
            ics.setOpt("password", password);
        } else {
            ics.setOpt("password", "");
        }

        // check password only if not as admin user
        if (admin_name == null && password != null) {
            ics.setOpt("check_password", "");
        }

        String output = FileUtil.createTempFile() + ".usr";
        ics.setOpt("output", output);

        if (ics.run(false)) {

            Object obj = SerialInputStream.loadObject(output);
            if (obj instanceof IServerUser) {
                usr = (IServerUser) obj;
            } else if (obj instanceof String) {
                Log.security((String) obj);
            } else {
                Log.error("error in login script " + script);
            }

        } else {
            String message = (String) SerialInputStream.loadObject(output);
            if (message != null) {
                Log.security(message);
            } else {
                Log.error("error in login script " + script);
            }
        }

        FileUtil.deleteFile(output);

        return usr;
    }

    /**
     * loads a user with given user name and password.
     * if needed, uses LOAD_USER[0] to call LOAD_USER[1] via ICS to obtain
     * user object.
     */
    private static IServerUser loadUser(String name, String password) {

        IServerUser usr = null;

        // check for admin parameter
        int index = name.indexOf(":");
        String admin_name = null;
        String user_name = name;
        if (index > 0) {
            admin_name = name.substring(0, index);
            user_name = name.substring(index + 1);

            IServerUser admin = loadLocalUser(null, admin_name, password);
            if (admin == null) {
                return null;
            }

            // check admin priv
            if (!admin.hasAdminPrivilege()) {
                Log.security("user " + admin_name + " has no admin privilege");
                return null;
            }
        }

        // check for LOAD_USER option for ICS
        String load_user = ConfigDB.getOption("GeoShopServer", "LOAD_USER");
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

            if (pattern.equals("unknown_user")) {
                if (loadUserFile(user_name) == null) {
                    // load unknown user via ics
                    usr = loadUserByScript(admin_name, user_name, password, script);
                } else {
                    // known user, search in local db
                    usr = loadLocalUser(admin_name, user_name, password);
                }
            } else if (pattern.equals("unknown_password")) {
                usr = (IServerUser) loadUserFile(user_name);
                if (usr != null) {
                    if (usr.getPassword() == null || usr.getPassword().equals("")) {
                        // no local password, load usr via ics
                        usr = loadUserByScript(admin_name, user_name, password, script);
                    } else {
                        // search in local db
                        usr = loadLocalUser(admin_name, user_name, password);
                    }
                }
            } else if (StringUtil.matchesWithWildcards(user_name, pattern)) {
                // always load user via ics
                usr = loadUserByScript(admin_name, user_name, password, script);
            } else {
                usr = loadLocalUser(admin_name, user_name, password);
            }

        } else {
            // no ics script, search in local db only
            usr = loadLocalUser(admin_name, user_name, password);
        }

        // check if based on other user
        if (usr != null) {

            String based = usr.getBase();
            if (based != null) {

                // get base user from user db
                IServerUser base = (IServerUser) loadUserFile(based);
                if (base != null) {
                    mixUser(base, usr);
                }
            }
        }

        return usr;
    }

    private static void saveUser(IServerUser user) {
        String file = getUserFile(user.getName());
        if (file == null) {
            Log.error("invalid user name " + user.getName());
            return;
        }
        SerialOutputStream.saveObject(file, user);
    }

    public static void initialize() {

        Log.message("initializing UserDB ...");
        Log.incNestLevel();

        // read users
        getUsers(true);

        Log.decNestLevel();
    }

    /**
     * creates a user.
     */
    public static boolean createUser(IServerUser user) {
        saveUser(user);
        return true;
    }

    /**
     * creates a client user with given name and password and
     * empty preferences.
     */
    public static IServerUser createUser(String user, String password) {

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

        // save user
        createUser(u);

        return u;
    }

    /**
     * updates a user.
     */
    public static boolean updateUser(IServerUser user) {
        saveUser(user);
        return true;
    }

    /**
     * deletes a user.
     */
    public static boolean deleteUser(String user) {
        String file = getUserFile(user);
        if (file == null) {
            Log.error("invalid user name " + user);
            return true;
        }
        FileUtil.deleteFile(file);
        return true;
    }

    /**
     * gets a user from the user database.
     */
    public static IServerUser getUser(String user, String password) {

        IServerUser u = null;

        u = loadUser(user, password);
        if (u == null) {

            // check for default user
            String default_user = ConfigDB.getOption("DEFAULT_USER");
            if (default_user == null) {
                return null;
            }

            // load default user without password check
            u = loadUser(default_user, null);
            if (u == null) {
                return null;
            }

            return u;

        } else {

            return u;
        }
    }

    /**
     * gets a user from the user database on behalf of the
     * configured admin user.
     */
    public static IServerUser getUser(String user) {

        IServerUser admin = (IServerUser) loadUserFile(ConfigDB.getAdminUser());
        if (admin == null) {
            return null;
        }

        return loadUser(admin.getName() + ":" + user, admin.getPassword());
    }

    /**
     * gets all users from the user database.
     */
    public static Vector getUsers(boolean log) {

        // create vector
        Vector users = new Vector(50);
        IServerUser u = null;

        // create directory object
        File dir = new File(ConfigDB.getUsersDir());

        // get a listing of the files
        String[] names = dir.list();

        for (int i = 0; i < names.length; i++) {

            if (FileUtil.getExtension(names[i]).compareTo("usr") == 0) {

                if (log) {
                    Log.message("loading " + names[i] + " ...");
                }

                u = (IServerUser) SerialInputStream.loadObject(ConfigDB.getUsersDir() + "/" + names[i]);

                if (u != null) {
                    users.add(u);
                }
            }
        }
        return users;
    }

    /**
     * gets all users from the user database.
     */
    public static Vector getUsers() {
        return getUsers(false);
    }
}
