/*
 * Reads server settings from the "GeoShopServer" option section of the shared application object,
 * and turns them into URLs, directory paths, ports, numeric factors and on/off flags. ConfigDB
 * keeps no state of its own, so each getter reads its option at call time and sees any value
 * stored earlier through setOption. Most getters follow one pattern: an explicit option wins, and
 * otherwise a default is built from the data, user or system directory or from a fixed literal.
 * Some results depend on others: getHostURL uses getHost and getHTTPPort, and getImageDirWin uses
 * readOnly and getTempDir. GeoShopServer.app must be set before any method here is called, because
 * it is used without a null check.
 */
import ch.tormelia.geoshop.server.IServerOrder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Static access to the "GeoShopServer" option section of GeoShopServer.app. Derived directories
 * are joined with slashes.
 */
public class ConfigDB {

    /**
     * The body is empty, since this class has nothing to set up.
     */
    public static void initialize() {}

    public static String getOption(String option) {
        return GeoShopServer.app.getOption("GeoShopServer",option);
    }

    /**
     * Delegates to the application with nvl as the fallback, so callers such as cacheViews get a
     * value even when the option is unset.
     */
    public static String getOptionNVL(String option, String nvl) {
        return GeoShopServer.app.getOptionNVL("GeoShopServer",option,nvl);
    }

    /**
     * ICS.run passes this table to setOpts, which keeps only entries whose values are Strings.
     */
    public static Hashtable getOptions() {
        return GeoShopServer.app.getOptions("GeoShopServer");
    }

    public static void setOption(String option, String value) {
        // Session.enableLogin and disableLogin use this to record USER_LOGIN as ON or OFF.
        GeoShopServer.app.setOption("GeoShopServer",option,value);
    }

    public static String getHostURL() {
        String url = getOption("HOST_URL");
        if (url != null) return url;
        return "http://"+getHost()+":"+getHTTPPort();
    }

    public static String getLocalURL() {
        return "http://localhost"+":"+getHTTPPort();
    }

    /**
     * Null when HOST is unset and the local host name cannot be resolved.
     */
    public static String getHost() {
        String host = getOption("HOST");
        if (host != null) return host;
        try {
            // The name is looked up again on every call while HOST is unset, because nothing is
            // cached.
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
        }
        return host;
    }

    public static String getSystemDir() {
        return GeoShopServer.app.getSystemDir();
    }

    public static String getUserDir() {
        return GeoShopServer.app.getUserDir();
    }

    public static String getDataDir() {
        return GeoShopServer.app.getDataDir();
    }

    public static String getDbaDir() {
        // Unlike the pool directory, this path has no option to override it.
        return GeoShopServer.app.getDataDir()+"/dba";
    }

    public static String getPoolDir() {
        String pool_dir = getOption("POOL_DIR");
        if (pool_dir == null) {
            // A POOL_DIR value is returned as written, with no "/pool" appended.
            return GeoShopServer.app.getDataDir()+"/pool";
        }
        else {
            return pool_dir;
        }
    }

    public static String getRootDir() {
        return GeoShopServer.app.getRootDir();
    }

    public static String getServiceDir() {
        String service_dir = getOption("SERVICE_DIR");
        if (service_dir == null) {
            // This default is based on the user directory, not the data directory.
            service_dir = getUserDir()+"/services";
        }
        return service_dir;
    }

    public static String getAdminUser() {
        String admin_user = getOption("ADMIN_USER");
        if (admin_user == null) {
            // This is the same literal that getUploadDir compares against.
            admin_user = "Administrator";
        }
        return admin_user;
    }

    public static String getTimerDir() {
        return getUserDir()+"/timers";
    }

    public static String getGeoShopLog() {
        String logfile = getOption("GEOSHOP_LOG");
        if (logfile == null) {
            // The default log file sits under the data directory. Log.getLogFile opens this path.
            return getDataDir()+"/logs/serverlogs/appserver.log";
        }
        return logfile;
    }

    public static String getBinDir() {
        return getSystemDir()+"/bin";
    }

    public static String getServerName() {
        return getOption("SERVER_NAME");
    }

    /**
     * True only for exactly "ON" after trimming. The check is case-sensitive, so "on" counts as
     * off.
     */
    public static boolean readOnly() {
        String value = getOption("READ_ONLY");
        if (value == null) {
            return false;
        }
        return value.trim().equals("ON");
    }

    public static boolean cacheViews() {
        // The value is trimmed, and it defaults to OFF, so an unset or blank CACHE_VIEWS gives
        // false.
        String value = getOptionNVL("CACHE_VIEWS","OFF");
        return value.trim().equals("ON");
    }

    public static String getAppliName() {
        return GeoShopServer.app.getAppliName();
    }

    public static boolean fastBoot() {
        // The same rule as readOnly applies: trimmed, case-sensitive, exactly "ON".
        String value = getOption("FAST_BOOT");
        if (value == null) {
          return false;
        }
        return value.trim().equals("ON");
    }

    public static String getUploadDir(String user) {
        String s = getOption("UPLOAD_DIR");
        if (s == null) {
            s = getDataDir()+"/upload";
        }
        // A null user and "Administrator" share the upload root, while any other user gets a
        // subdirectory; user "guest" gives ".../upload/guest". The comparison uses the literal
        // name, not getAdminUser(), so a different ADMIN_USER gets a subdirectory.
        if (user == null) return s;
        if (user.equals("Administrator")) return s;
        return s+"/"+user;
    }

    public static String getDownloadDirWin() {
        String s = getOption("DOWNLOAD_DIR_WIN");
        if (s == null) {
            s = getDataDir()+"/download";
        }
        return s;
    }

    /**
     * DOWNLOAD_DIR_HTTP wins. Otherwise the order's own server is preferred over the host URL.
     */
    public static String getDownloadDirHTTP(IServerOrder o) {
        String s = getOption("DOWNLOAD_DIR_HTTP");
        if (s == null) {
            // The order's server is used only when both the order and its getServer() value are
            // non-null.
            if (o == null || o.getServer() == null) {
                s = getHostURL()+"/download";
            }
            else {
                s = o.getServer()+"/download";
            }
        }
        return s;
    }

    /**
     * Read-only mode is checked first, so IMAGE_DIR_WIN has no effect while READ_ONLY is ON.
     */
    public static String getImageDirWin() {
        if (readOnly()) {
            return getTempDir();
        }
        String s = getOption("IMAGE_DIR_WIN");
        if (s == null) {
            return getDataDir()+"/images";
        }
        else {
            return s;
        }
    }

    public static String getImageDirHTTP() {
        String s = getOption("IMAGE_DIR_HTTP");
        if (s == null) {
            // This default is a URL path, not a file system directory.
            return "/images";
        }
        else {
            return s;
        }
    }

    public static String getWebRoot() {
        String root = getOption("WEB_ROOT");
        if (root == null) {
            return getUserDir()+"/www";
        }
        return root;
    }

    public static String getTempDir() {
        return GeoShopServer.app.getTempDir();
    }

    public static String getMetaDir() {
        String s = getOption("META_DIR");
        if (s == null) {
            return getDataDir()+"/meta";
        }
        else {
            return s;
        }
    }

    /**
     * JDBC_SOURCE wins. ODBC_SOURCE "gs" becomes "jdbc:odbc:gs". Null when neither option is set.
     */
    public static String getJdbcSource() {
        String source = getOption("JDBC_SOURCE");
        if (source != null) return source;
        source = getOption("ODBC_SOURCE");
        if (source != null)
            return "jdbc:odbc:"+source;
        else
            return source;
    }

    /**
     * The JDBC option wins over the ODBC one. The result is never null; it is empty when neither
     * is set.
     */
    public static String getJdbcUser() {
        String user = getOption("JDBC_USER");
        if (user != null) return user;
        return getOptionNVL("ODBC_USER","");
    }

    public static String getJdbcPassword() {
        String password = getOption("JDBC_PASSWORD");
        // The precedence matches getJdbcUser: JDBC_PASSWORD first, then ODBC_PASSWORD, then an
        // empty string.
        if (password != null) return password;
        return getOptionNVL("ODBC_PASSWORD","");
    }

    public static String getLayersDir() {
        return getDataDir()+"/layers";
    }

    public static String getTemplateDir() {
        return getUserDir()+"/template";
    }

    public static String getJobDir() {
        return getDataDir()+"/jobs";
    }

    public static String getOrderDir() {
        return getDataDir()+"/orders";
    }

    public static String getModelDir() {
        return getUserDir()+"/models";
    }

    public static String getJobLogDir() {
        return getDataDir()+"/logs/joblogs";
    }

    public static String getUsersDir() {
        return getUserDir()+"/users";
    }

    public static String getLicenseDir() {
        return getUserDir()+"/license";
    }

    public static String getOptionsDir() {
        return getUserDir()+"/options";
    }

    public static String getFormatDir() {
        return getUserDir()+"/formats";
    }

    public static String getProductDir() {
        return getUserDir()+"/products";
    }

    public static String getViewsDir() {
        return getUserDir()+"/views";
    }

    public static String getQueryDir() {
        return getDataDir()+"/query";
    }

    /**
     * DATAINFO_IN_ZIP takes precedence over DATA_INFO. Defaults to "ON" and is returned untrimmed.
     */
    public static String getDataInfo() {
        String data = getOption("DATAINFO_IN_ZIP");
        if (data == null) data = getOption("DATA_INFO");
        if (data == null) return "ON";
        return data;
    }

    public static String getDebug() {
        String debug = getOption("DEBUG");
        // The value is returned untrimmed, so callers that compare it to "ON" treat " ON" as off.
        if (debug == null) return "OFF";
        return debug;
    }

    /**
     * HTTP_PORT is tried before PORT, falling back to 3501. Integer.parseInt does not trim, so "
     * 80" is logged as invalid and gives 3501.
     */
    public static int getHTTPPort() {
        String ports = getOption("HTTP_PORT");
        if (ports == null) {
            ports = getOption("PORT");
        }
          if (ports == null) {
            return 3501;
        }
        try {
            return Integer.parseInt(ports);
        }
        catch (NumberFormatException e) {
            Log.syserr("invalid port "+ports);
            return 3501;
        }
    }

    /**
     * -1 when SSL_PORT is unset or unparsable.
     */
    public static int getSslPort() {
        String ports = getOption("SSL_PORT");
        if (ports == null) {
            return -1;
        }
        try {
            return Integer.parseInt(ports);
        }
        catch (NumberFormatException e) {
            Log.syserr("invalid port "+ports);
            return -1;
        }
    }

    /**
     * An unset ADMIN_PORT shares the HTTP port.
     */
    public static int getAdminPort() {
        String ports = getOption("ADMIN_PORT");
        if (ports == null) {
            return getHTTPPort();
        }
        try {
            return Integer.parseInt(ports);
        }
        catch (NumberFormatException e) {
            Log.syserr("invalid port "+ports);
            // An unparsable ADMIN_PORT gives 3501, not the HTTP port; with HTTP_PORT 8080 and
            // ADMIN_PORT "x", the result is 3501.
            return 3501;
        }
    }

    public static double getMoveFactor() {
        String move = getOption("MOVE_FACTOR");
        if (move == null) return 1.0;
        try {
            // Double.parseDouble ignores surrounding whitespace, so " 1.5" is accepted here,
            // unlike the integer port options.
            return Double.parseDouble(move);
        }
        catch (NumberFormatException e) {
            Log.syserr("invalid MOVE_FACTOR "+move);
            return 1.0;
        }
    }

    public static int getLoaderInterval() {
        String s = getOptionNVL("LOADER_INTERVAL","1");
        // There is no catch here, so a non-numeric LOADER_INTERVAL throws NumberFormatException to
        // the caller. The default is 1.
        return Integer.parseInt(s);
    }

    public static int getViewDBInterval() {
        String s = getOptionNVL("VIEWDB_INTERVAL","1800");
        // The default is 1800, and as with the loader interval, a bad value throws
        // NumberFormatException.
        return Integer.parseInt(s);
    }

    public static double getZoomFactor() {
        String zoom = getOption("ZOOM_FACTOR");
        // The default is 2.0, and unparsable values are logged and replaced by that default.
        if (zoom == null) return 2.0;
        try {
            return Double.parseDouble(zoom);
        }
        catch (NumberFormatException e) {
            Log.syserr("invalid ZOOM_FACTOR "+zoom);
            return 2.0;
        }
    }

    /**
     * Defaults to 3600 when USER_TIMEOUT is unset.
     */
    public static long getUserTimeout() {
        String ts = getOption("USER_TIMEOUT");
        long timeout = 3600l;
        // Long.parseLong throws on a non-numeric value. Session.verifySessions multiplies the
        // result by 1000, treating it as seconds.
        if (ts != null) timeout = Long.parseLong(ts);
        return timeout;
    }

    /**
     * The command is resolved inside the application's bin directory. Null when COPY_COMMAND is
     * unset.
     */
    public static String getCopyCommand() {
        String command = getOption("COPY_COMMAND");
        if (command != null) {
            return GeoShopServer.app.getBinDir()+"/"+command;
        }
        return null;
    }

    /**
     * Reads the "DataServer_<name>" table from the full option set and stores the name under NAME
     * in the table it returns.
     */
    public static Hashtable getDataServer(String name) {
        Hashtable opts = GeoShopServer.app.getOptions();
        // The full option set maps section names to nested tables, so each server section is
        // itself a Hashtable. An unknown name returns null, and then no NAME is stored.
        Hashtable ds = (Hashtable)opts.get("DataServer_"+name);
        if (ds != null) {
            ds.put("NAME",name);
        }
        return ds;
    }

    /**
     * Exact "ON" only. Unlike readOnly, the value is not trimmed.
     */
    public static boolean logImageRequests() {
        String log = getOptionNVL("LOG_IMAGE_REQUESTS","OFF");
        if (log.equals("ON")) {
            return true;
        }
        else {
            return false;
        }
    }
}
