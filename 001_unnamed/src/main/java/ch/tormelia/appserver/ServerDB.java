/*
 * Keeps an in-memory registry of subservers and of the service definitions read from the service
 * file, and picks servers to run requested services. addServer rereads the service list and
 * rebuilds a server's module table, with each module marked "idle" or "working". grantFreeServer
 * marks a module "working" and revokeServer sets it back to "idle", so callers pair those two
 * calls. getService matches a service definition against a server name, an input size, the weekday
 * and the hour. getFreeServer and grantFreeServer use it to filter servers before probing each one
 * with a RegistrySession. All state is static and shared by every caller; addServer, removeServer,
 * getFreeServer, grantFreeServer, revokeServer and updateServices are synchronized on the class.
 */
package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.appserver.registry.RegistrySession;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * implements the server database.
 */
public class ServerDB {

    /**
     * One registered subserver. modules maps each module name the server provides to its state
     * string, "idle" or "working". modified holds the time of the last registration in
     * milliseconds, which getServerAge reads.
     */
    private static class Server {
        public String name;
        public String url;
        public String path_map;
        public long modified;
        public Hashtable modules;
    }

    /**
     * Service definitions, each a Hashtable with keys such as name, module, server, inputsize,
     * weekday and time. addServer and updateServices replace the whole Vector.
     */
    private static Vector services = new Vector(30);
    private static Vector servers = new Vector(10);
    /**
     * Round-robin cursor kept across getFreeServer calls. It is taken modulo the server count at
     * each use, so it keeps counting past the list size.
     */
    private static int nextServer = 0;
    /**
     * Used by grantFreeServer to choose among idle candidates.
     */
    private static Random random = new Random();

    /**
     * returns all servers.
     */
    public static Vector getServers() {
        // Builds one Hashtable per server. The server's current modules table is put in by
        // reference, so a later grant or revoke shows through it.
        Vector info = new Vector(servers.size());
        for (int i = 0; i < servers.size(); i++) {
            Hashtable h = new Hashtable(3);
            Server s = (Server) servers.elementAt(i);
            h.put("name", s.name);
            h.put("url", s.url);
            h.put("modules", s.modules);
            // A server counts as idle only when every module is idle; a server with no modules is
            // reported idle.
            if (isIdle(s.modules)) {
                h.put("state", "idle");
            } else {
                h.put("state", "working");
            }
            info.addElement(h);
        }
        return info;
    }

    /**
     * returns all servers for the given module.
     */
    public static Vector getServers(String module) {
        Vector res = new Vector(servers.size());
        for (int i = 0; i < servers.size(); i++) {
            Server s = (Server) servers.elementAt(i);
            Enumeration e = s.modules.keys();
            while (e.hasMoreElements()) {
                String m = (String) e.nextElement();
                // The break below stops at the first matching module, so each server URL is added
                // at most once.
                if (StringUtil.isInStringList(module, m)) {
                    res.addElement(s.url);
                    break;
                }
            }
        }
        return res;
    }

    /**
     * returns all installed services.
     */
    public static Vector getServices() {
        // Returns the shared Vector itself, so a change by the caller changes the registry.
        return services;
    }

    /**
     * returns the URL for the server with the given name.
     */
    public static String getURL(String name) {
        Server s = getServer(name);
        if (s == null) {
            return null;
        }
        return s.url;
    }

    /**
     * Case-insensitive lookup by name that returns the first match in registration order, or null
     * if none matches. name must not be null.
     */
    private static Server getServer(String name) {
        for (int i = 0; i < servers.size(); i++) {
            Server s = (Server) servers.elementAt(i);
            if (s.name.toLowerCase().equals(name.toLowerCase())) {
                return s;
            }
        }
        return null;
    }

    /**
     * returns the URL for the server with the given name.
     */
    public static String getServerURLByName(String name) {
        // Same case-insensitive lookup as getURL, repeated inline.
        for (int i = 0; i < servers.size(); i++) {
            Server s = (Server) servers.elementAt(i);
            if (s.name.toLowerCase().equals(name.toLowerCase())) {
                return s.url;
            }
        }
        return null;
    }

    /**
     * returns the name for the server with the given URL.
     */
    public static String getServerNameByURL(String url) {
        // Reverse lookup that compares URLs case-insensitively and returns the name of the first
        // match.
        for (int i = 0; i < servers.size(); i++) {
            Server s = (Server) servers.elementAt(i);
            if (s.url.toLowerCase().equals(url.toLowerCase())) {
                return s.name;
            }
        }
        return null;
    }

    /**
     * maps a product path wrt the server path_map condition.
     */
    public static String getMappedPathByURL(String url, String path) {

        // Takes the path_map of the first server whose URL matches case-insensitively. With no
        // such server, no path_map, or fewer than two elements from StringUtil.toVector, the path
        // is returned unchanged.
        String path_map = null;

        for (int i = 0; i < servers.size(); i++) {
            Server s = (Server) servers.elementAt(i);
            if (s.url.toLowerCase().equals(url.toLowerCase())) {
                path_map = s.path_map;
                break;
            }
        }
        if (path_map == null) {
            return path;
        }

        Vector pm = StringUtil.toVector(path_map);
        if (pm.size() < 2) {
            return path;
        }

        String from = (String) pm.elementAt(0);
        String to = (String) pm.elementAt(1);

        // Only the path is lowercased for the prefix test, so from must already be lower case to
        // match, and the rest keeps its case. Example: from "c:/data", to "/mnt/data" and path
        // "C:/Data/x.tif" give "/mnt/data/x.tif".
        if (path.toLowerCase().startsWith(from)) {
            return to + path.substring(from.length());
        }
        return path;
    }

    /**
     * adds/registers a new server.
     */
    synchronized public static void addServer(String name, String url, String path_map) {

        /*
         * re-load all services
         */
        String fname = ConfigDB.getServiceFile();
        // The service file is reread at each registration so the module table follows the latest
        // definitions. If it cannot be read, the method returns before the server is added or
        // updated.
        Vector svs = (Vector) SerialInputStream.loadObject(fname);
        if (svs == null) {
            Log.error("unable to read service file " + fname);
            return;
        }
        services = svs;

        // A known server keeps its place in the list. Its url and path_map are overwritten and
        // modified is reset, which restarts the age that testServers checks.
        boolean newserver = false;
        Server s = getServer(name);
        if (s == null) {
            newserver = true;

            s = new Server();
            s.name = name;
            s.url = url;
            s.path_map = path_map;
            s.modules = new Hashtable(0);
            s.modified = System.currentTimeMillis();
            ServerDB.servers.addElement(s);
        } else {
            s.url = url;
            s.path_map = path_map;
            s.modified = System.currentTimeMillis();
        }

        /*
         * prepare all modules available on this server and update
         */
        Hashtable modules = new Hashtable(10);
        Enumeration e = services.elements();
        while (e.hasMoreElements()) {
            Hashtable service = (Hashtable) e.nextElement();
            String mname = (String) service.get("module");
            if (mname == null) {
                continue;
            }

            String server = (String) service.get("server");
            if (server == null) {
                continue;
            }
            // This local servers hides the static list inside the loop.
            Vector servers = StringUtil.toVector(server);

            for (int i = 0; i < servers.size(); i++) {
                String n = (String) servers.elementAt(i);
                if (n.equals(name)) {
                    if (s.modules.get(mname) == null) {
                        modules.put(mname, "idle");
                    } else {
                        modules.put(mname, s.modules.get(mname));
                    }
                    break;
                }
            }
        }
        s.modules = modules;

        if (newserver) {
            Log.message("subserver " + name + " registered.");
        }
    }

    /**
     * removes a server, returns false if the server could not be found.
     */
    synchronized public static boolean removeServer(String name) {
        Server s = getServer(name);
        if (s == null) {
            return false;
        }
        servers.removeElement(s);
        return true;
    }

    /**
     * returns the age (since the last registry) in seconds of the server.
     */
    private static long getServerAge(String name) {
        // Whole seconds since the last addServer; for example, 90500 ms ago gives 90. An unknown
        // name reports 1000 seconds.
        Server s = getServer(name);
        if (s != null) {
            long now = System.currentTimeMillis();
            return (now - s.modified) / 1000;
        }
        return 1000;
    }

    /**
     * logs the servers in the database.
     */
    public static void display() {
        Log.message("servers in ServerDB ...");
        for (int i = 0; i < servers.size(); i++) {
            Server s = (Server) servers.elementAt(i);
            Log.message("   " + s.name);
        }
        Log.message("done.");
    }

    /*------------------------------------------------------------------

        conditions: services have a 'server', 'inputsize', 'weekday' and
        'time' condition, all these conditions must match to select 
        a service.

        a 'server' condition is a comma separated list of the names of
        servers that may be used for the service.

        a 'inputsize' condition is a relation '<' or '>' followed by
        a size.

        a 'weekday' condition (optional) is a comma separated list of
        day names, e.g. monday,friday

        a 'time' condition (optional) is a comma separated list of hours
        or from-to hour periods, e.g. 8-12

        ------------------------------------------------------------------*/

    /**
     * checks a given inpustsize condition against a given input file size.
     */
    private static boolean checkSizeCondition(String cond, long size) {

        // An empty condition or a size of zero passes. So does a number that fails to parse, or a
        // first character other than '<' or '>'.
        if (cond == null || cond.compareTo("") == 0) {
            return true;
        }

        if (size == 0) {
            return true;
        }

        long value = 0;
        try {
            // The number is read from the third character on, so the relation takes one character
            // plus one separator. For example, "< 500" yields 500: a size of 400 passes and 600
            // fails.
            value = Long.parseLong(cond.substring(2));
        } catch (NumberFormatException e) {
            return true;
        }

        if (cond.charAt(0) == '<') {
            return (size < value);
        } else if (cond.charAt(0) == '>') {
            return (size > value);
        } else {
            return true;
        }
    }

    /**
     * checks a weekday condition.
     */
    private static boolean checkWeekdayCondition(String cond) {

        if (cond == null || cond.compareTo("") == 0) {
            return true;
        }

        // Adding zero leaves the current date as it is. The day becomes a lowercase English name,
        // which is compared with each element from StringUtil.toVector after lowercasing it.
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DAY_OF_WEEK, 0);
        int d = cal.get(Calendar.DAY_OF_WEEK);
        String day = "";
        if (d == Calendar.MONDAY) {
            day = "monday";
        } else if (d == Calendar.TUESDAY) {
            day = "tuesday";
        } else if (d == Calendar.WEDNESDAY) {
            day = "wednesday";
        } else if (d == Calendar.THURSDAY) {
            day = "thursday";
        } else if (d == Calendar.FRIDAY) {
            day = "friday";
        } else if (d == Calendar.SATURDAY) {
            day = "saturday";
        } else if (d == Calendar.SUNDAY) {
            day = "sunday";
        }

        Vector conditions = StringUtil.toVector(cond);

        for (int i = 0; i < conditions.size(); i++) {
            String c = (String) conditions.elementAt(i);
            if (c.toLowerCase().equals(day)) {
                return true;
            }
        }

        Log.message("no match");
        return false;
    }

    /**
     * check a hour of time condition.
     */
    private static boolean checkTimeCondition(String cond) {

        if (cond == null || cond.compareTo("") == 0) {
            return true;
        }

        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.HOUR_OF_DAY, 0);
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        Vector conditions = StringUtil.toVector(cond);

        for (int i = 0; i < conditions.size(); i++) {
            String c = (String) conditions.elementAt(i);
            int from, to;

            // An entry with a dash is a from-to range with both ends included; a single hour h
            // covers h and h+1. At 12:30 the hour is 12, so "8-12" and "11" both match. A
            // non-numeric entry throws NumberFormatException up through getService.
            int ind = c.indexOf("-");
            if (ind > 0) {
                String froms = c.substring(0, ind);
                from = Integer.parseInt(froms);
                String tos = c.substring(ind + 1);
                to = Integer.parseInt(tos);
            } else {
                from = Integer.parseInt(c);
                to = from + 1;
            }
            if (from <= hour && hour <= to) {
                return true;
            }
        }

        return false;
    }

    /**
     * returns the service with the given name and matching server names
     * and required inputsize.
     */
    public static Hashtable getService(String name, String server, long size) {

        // Returns the first service, in list order, whose name equals name, which has a module and
        // a server list, and whose conditions all pass. A missing inputsize, weekday or time key
        // sets no limit. With server null, any service with a non-empty server list qualifies.
        for (int i = 0; i < services.size(); i++) {
            Hashtable s = (Hashtable) services.elementAt(i);
            String n = (String) s.get("name");
            if (n == null || !n.equals(name)) {
                continue;
            }
            String m = (String) s.get("module");
            if (m == null) {
                continue;
            }

            String serv = (String) s.get("server");
            if (serv == null) {
                continue;
            }
            Vector servs = StringUtil.toVector(serv);
            if (server != null) {
                boolean found = false;
                for (int j = 0; j < servs.size(); j++) {
                    String ss = (String) servs.elementAt(j);
                    if (ss.equals(server)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            } else {
                if (servs.size() == 0) {
                    continue;
                }
            }

            String sc = (String) s.get("inputsize");
            if (sc != null && !checkSizeCondition(sc, size)) {
                continue;
            }

            String wc = (String) s.get("weekday");
            if (wc != null && !checkWeekdayCondition(wc)) {
                continue;
            }

            String tc = (String) s.get("time");
            if (tc != null && !checkTimeCondition(tc)) {
                continue;
            }

            return s;
        }
        return null;
    }

    /**
     * returns the URL of the first free server matching
     * the given service requirements.
     */
    synchronized public static String getFreeServer(String serv, long size) {

        // Makes two passes of count steps each over the round-robin cursor. The first pass accepts
        // only a server whose modules are all idle, and the second accepts any server offering the
        // service. Both require isAlive, and a server whose probe throws is skipped. With no
        // servers, null is returned.
        if (servers == null) {
            return null;
        }
        int count = servers.size();

        /*
         * round-robin and check for first idle server
         * that does run alive.
         */
        for (int i = 0; i < count; i++) {
            // Example: with 3 servers and nextServer at 4, the first pass visits indices 1, 2, 0,
            // and a second pass goes on at 1, 2, 0.
            Server server = (Server) servers.elementAt(nextServer % count);
            nextServer++;

            Hashtable service = getService(serv, server.name, size);
            if (service != null) {
                if (isIdle(server.modules)) {
                    try {
                        RegistrySession s = new RegistrySession(server.url);
                        if (!s.isAlive()) {
                            continue;
                        }
                        return server.url;
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }

        /*
         *  no idle server found. round-robin again and give first server 
         *  who is available (running).
         */
        for (int i = 0; i < count; i++) {
            Server server = (Server) servers.elementAt(nextServer % count);
            nextServer++;

            Hashtable service = getService(serv, server.name, size);
            if (service != null) {
                try {
                    RegistrySession s = new RegistrySession(server.url);
                    if (!s.isAlive()) {
                        continue;
                    }
                    return server.url;
                } catch (Exception e) {
                    continue;
                }
            }
        }

        return null;
    }

    /**
     * True when the server's name equals one of the names in sservs, compared case-sensitively.
     */
    private static boolean isServiceServer(Server server, Vector sservs) {
        boolean result = false;

        for (int j = 0; j < sservs.size(); j++) {
            String n = (String) sservs.elementAt(j);
            if (server.name.equals(n)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * returns the name of a "granted" free server mathching
     * the given service requirements.
     */
    synchronized public static String grantFreeServer(String serv, long size) {

        if (servers == null) {
            return null;
        }
        int count = servers.size();

        /*
         *  get all idle services matching the service requirements
         */
        Vector candidates = new Vector(count);
        // A candidate must offer the service and have that service's module "idle" in its table. A
        // server whose table lacks the module is left out, even when getService matches it.
        for (int i = 0; i < count; i++) {
            Server server = (Server) servers.elementAt(i);
            Hashtable service = getService(serv, server.name, size);
            if (service != null) {
                String module = (String) service.get("module");
                if (module != null && server.modules.get(module) != null) {
                    if (((String) server.modules.get(module)).equals("idle")) {
                        candidates.addElement(server);
                    }
                }
            }
        }

        /*
         *  choose randomly a server and check if it is running (alive)
         */
        while (candidates.size() != 0) {
            // Each pick is removed before probing, so every candidate is tried at most once, and
            // an exception from the probe moves on to the next one. A live server gets the module
            // marked "working" and its name, not its URL, is returned. revokeServer with the same
            // module makes it idle again.
            int c = random.nextInt(candidates.size());
            Server server = (Server) candidates.elementAt(c);
            candidates.remove(server);

            try {
                RegistrySession s = new RegistrySession(server.url);
                if (s.isAlive()) {
                    server.modules.put(getService(serv, server.name, size).get("module"), "working");
                    return server.name;
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * revokes a server by setting the module status of 
     * server 'name' to "idle".
     */
    synchronized public static void revokeServer(String name, String module) {
        // Only the first server with exactly this name is touched, and only a module already in
        // its table is reset. Unknown names or modules change nothing.
        int i = 0;

        while (i < servers.size()) {
            Server s = (Server) servers.elementAt(i);
            if (s.name.equals(name)) {
                String state = (String) s.modules.get(module);
                if (state != null) {
                    s.modules.put(module, "idle");
                }
                break;
            }
            i++;
        }
    }

    /**
     * checks if a given server is idle.
     */
    private static boolean isIdle(Hashtable modules) {
        // Any module state other than "idle" makes the server busy; an empty table counts as idle.
        Enumeration e = modules.elements();
        while (e.hasMoreElements()) {
            String val = (String) e.nextElement();
            if (!val.equals("idle")) {
                return false;
            }
        }
        return true;
    }

    /**
     * loops over all registered servers and checks if they are
     * still alive.
     */
    public static void testServers() {
        // Probes only servers whose last registration is at least ConfigDB.getServerTimeout()
        // seconds old. A server that reports not alive is removed, while one whose probe throws is
        // logged as dead but kept.
        for (int i = 0; i < servers.size(); i++) {
            Server s = (Server) servers.elementAt(i);

            long age = getServerAge(s.name);
            if (age >= ConfigDB.getServerTimeout()) {
                try {
                    RegistrySession session = new RegistrySession(s.url);
                    if (!session.isAlive()) {
                        removeServer(s.name);
                        // the next server moved to this index
                        i--;
                        Log.message("subserver " + s.name + " has died.");
                    }
                } catch (Exception ex) {
                    Log.message("subserver " + s.name + " has died.");
                }
            }
        }
    }

    /**
     * updates all services with the given vector and persists
     * to file.
     */
    synchronized public static void updateServices(Vector services) {
        // Replaces the in-memory list before writing it to the service file, so the next addServer
        // reloads the same list from disk.
        ServerDB.services = services;
        SerialOutputStream.saveObject(ConfigDB.getServiceFile(), services);
    }
}
