package ch.tormelia.appserver.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * class ConfigDB this class can be used to read in options from the config file
 * and store them in Java variables for immediate access. before the options get
 * ever used, the reload method must have been invoked to initialize the cache.
 *
 * @see Options
 */
public class ConfigDB {
    /** name of the option file */
    private static String optfile = null;

    /** Options for this config */
    private static Options options = null;

    /**
     * (re)loads the cache with the options from the option file.
     *
     * @return true if the options could be loaded
     */
    public static boolean reload() {
        // Without a prior initialize there is no file to read; the cache stays as it is.
        if( optfile == null )
            return false;
        options = Options.loadOptions(optfile);

        // SERVER_NAME falls back to "appserver", the same default getServerName uses.
        if (options != null && options.getOption(null, "SERVER_NAME") == null)
            options.setOptionNoSave(null, "SERVER_NAME", "appserver");
        return options != null;
    }
    /**
     * initialize the cache with the options from the file <code>opts</code>.
     *
     * @param opts the configuration file
     */
    public static boolean initialize(String opts) {
        optfile = opts;
        return reload();
    }

    /**
     * returns the option to the given tag.
     * @param option the tag to search for
     * @return option if found, null otherwise
     */
    public static String getOption(String option) {
    	// Looks in the "AppServer" module, so an "AppServer.<option>" system property takes
    	// precedence.
    	return getOption("AppServer", option);
    }

    /**
     * returns the option to the given tag.
     * @param option the tag to search for
     * @return option if found, nvl otherwise
     */
    public static String getOptionNVL(String option, String nvl) {
    	// Unlike getOption, this reads the options directly and ignores system properties.
    	return getOptionNVL("AppServer", option, nvl);
    }

    /**
     * returns the option to the given tag.
     * @param option the tag to search for
     * @return option if found, null otherwise
     */
    public static String getOption(String module, String option) {
    	// Lookup order: system property "module.option", then the plain "option" property, then
    	// the file. For module "AppServer" and option "HTTP_PORT", -DAppServer.HTTP_PORT wins over
    	// -DHTTP_PORT. With module null only the plain property and the file are checked.
    	String opt;

    	if( module != null ) {
	        opt = System.getProperty(module+"."+option);
	        if( opt != null )
	        	return opt;
        }

        opt = System.getProperty(option);
        if( opt != null )
        	return opt;

        // This is the only accessor that tolerates options not being loaded yet; it returns null.
        return options == null ? null : options.getOption(module, option);
    }

    /**
     * returns the option to the given tag.
     * @param option the tag to search for
     * @return option if found, nvl otherwise
     */
    public static String getOptionNVL(String module, String option, String nvl) {
    	// Options must already be loaded; there is no null check here, and the same holds for the
    	// other accessors below.
    	return options.getOptionNVL(module, option, nvl);
    }

    /**
     * used to extract the Option-Hashtable. it should be used only for saving
     * the options to a file.
     *
     * @return Options as a Hashtable
     */
    public static Hashtable getOptions() {
    	return options.getOptions();
    }

    /**
     * used to extract the Option-Hashtable. it should be used only for saving
     * the options to a file.
     *
     * @return Options as a Hashtable
     */
    public static Hashtable getOptions(String module) {
    	return options.getOptions(module);
    }

    /**
     * used to extract the Option-Hashtable. it should be used only for saving
     * the options to a file.
     *
     * @return Options as a Hashtable
     */
    public static Hashtable getLocalOptions(String module) {
    	return options.getLocalOptions(module);
    }

    /**
     * used to set the Option-Hashtable. it should be used only for saving
     * the options to a file.
     *
     * @param Options as a Hashtable
     */
    public static void setOptions(Hashtable options) {
    	ConfigDB.options.setOptions(options);
    }

    /**
     * used to set one Option parameter
     */
    public static void setOption(String module, String option, String value) {
    	options.setOption(module, option, value);
    }

    /**
     * used to save the Options to the Option file
     */
    private static void save() {
    	options.saveOptions();
    }

    /***
     * used to read in the SYSTEM_DIR, this works as follows:  first is the
     * the value is tested for the option SYSTEM_DIR in the options, if not found,
     * the option APPSERVER_DIR is tested. As last resource the home
     * directory of the AppServer is calculated.
     */
    public static String getSystemDir() {
        String dir = ConfigDB.getOption(null, "SYSTEM_DIR");
        if (dir != null)
            return dir;
        
        dir = ConfigDB.getOption(null, "APPSERVER_DIR");
        if (dir != null)
        	return dir;

		// The system directory is taken as the grandparent of the class path. For example,
		// "C:\appserver\system\lib\app.jar" gives "C:\appserver\system".
		File path1 = new File(System.getProperties().getProperty("java.class.path"));

		// A class path with no parent falls back to the parent of the working directory. For
		// example, user.dir "C:\appserver\system\bin" gives "C:\appserver\system".
		if( path1.getParent() == null ) {
			path1 =new File(System.getProperties().getProperty("user.dir"));
        	return path1.getParent();
        }
			
		// A relative parent such as "lib" is taken in the working directory.
		File path2 = new File(path1.getParent()).getAbsoluteFile();
		
        return path2.getParent();
    }

    /**
     * Returns the appserver root directory (APPSERVER)
     * @return String
     */
    public static String getRootDir() {
    	// One level above the system directory: "C:\appserver\system" gives "C:\appserver".
    	return new File(ConfigDB.getSystemDir()).getParent();
    }

    /**
     * read in the USER_DIR of the AppServer, if not found
     * in the config-file the system environment and as
     * last resource derived from the SYSTEM_DIR, it's
     * values get not tested again!
     *
     * @return String with user directory
     */
    public static String getUserDir() {
        String user_dir = ConfigDB.getOption(null, "USER_DIR");
        if (user_dir == null) {
            user_dir = ConfigDB.getSystemDir();
            user_dir = user_dir.substring(0, user_dir.lastIndexOf("/"));
            user_dir = user_dir + "/user";
		}
        return user_dir;
    }

    /**
     * read in the DATA_DIR of the AppServer, if not found
     * in the config-file the system environment and as
     * last resource derived from the SYSTEM_DIR, it's
     * values get not tested again!
     *
     * @return String with data directory
     */
    public static String getDataDir() {
        String dir;

        dir = ConfigDB.getOption(null, "DATA_DIR");
        if( dir != null )
        	return dir;
        else
        	return getRootDir()+"/data";
    }

    /**
     * read in the HOST variable os the AppServer, if not found
     * in the config-file the system environment and as
     * last resource getting it from the system InetAddress.getLocalHost(),
     * it's value get not tested again!
     *
     * @return String with host name
     */
    public static String getHost() {
        String host = ConfigDB.getOption(null, "HOST");
        if (host != null)
            return host;
        else {
            try {
                // If the local host name cannot be resolved, null is returned, and callers that
                // build URLs would embed "null".
                return InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {}
        }
        return null;
    }

    /**
     * returns the SERVER_NAME (default is appserver)
     *
     * @return String with server name
     */
    public static String getServerName() {
        String n = ConfigDB.getOption(null, "SERVER_NAME");
        if (n == null)
            n = "appserver";
        return n;
    }

    /**
     * returns the REGISTER_AS (default is SERVER_NAME)
     *
     * @return Vector REGISTER_AS Strings
     */
    public static Vector getRegisterAs() {
        String r = ConfigDB.getOption(null, "REGISTER_AS");
        if (r == null) {
        	Vector names = new Vector(1);
        	names.addElement(getServerName());
        	return names;
        } else
        	return StringUtil.toVector(r);
    }

    /**
     * returns the PATH_MAP (default is an empty String)
     *
     * @return String with the PATH_MAP variable
	 */
    public static String getPathMap() {
        String pm = ConfigDB.getOption(null, "PATH_MAP");
		if (pm == null)
			pm = "";
		return pm;
	}

    /**
     * read in the FTP_HOST variable of the AppServer, if not found
     * in the config-file the system environment and as
     * last resource getting it from the system InetAddress.getByName(getHost()),
     * it's value get not tested again!
     *
     * @return String with host name
     */
    public static String getFTPHost() {
        String ftphost = ConfigDB.getOption(null, "FTP_HOST");
        if (ftphost != null)
            return ftphost;
        else {
            try {
                // The fallback is the IP address text of getHost(); any failure, including a null
                // host, yields null.
                return java.net.InetAddress.getByName(getHost()).getHostAddress();
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * returns the FTP_PASSIVE_MODE, an option that says if the FTP-Server
     * should work in passive mode (true) or not (false, also the default).
     *
     * @return boolean with passive mode status
     */
    public static boolean getFTPPassiveMode() {
        String m = ConfigDB.getOption(null, "FTP_PASSIVE_MODE");
        if (m == null)
            return false;
        else
        if( m.equals("TRUE"))
            return true;
        return false;
    }

    /**
     * returns the FTP_PASSIVE_PORT variable, the port where a FTP passive TCPIP
     * data connection should take place.
     *
     * @return int with the FTP_PASSIVE_PORT port
     */
    public static int getFTPPassivePort() {
    	// Read through the "AppServer" module, unlike most getters here, which pass a null module.
    	String ports = getOption("FTP_PASSIVE_PORT");
        if (ports == null) {
            return 20;
        } else {
            try {
                return Integer.parseInt(ports);
            } catch (java.lang.NumberFormatException e) {
                Log.syserr("invalid port " + ports);
            }
        }
        return 20;
    }

    /**
     * returns the FTP_ACTIVE_PORT variable, the port where a FTP active TCPIP
     * data connection should take place.
     *
     * @return int with the FTP_ACTIVE_PORT port
     */
    public static int getFTPActivePort() {
    	String ports = getOption("FTP_ACTIVE_PORT");
        if (ports == null) {
            return 0;
        } else {
            try {
                return Integer.parseInt(ports);
            } catch (java.lang.NumberFormatException e) {
                Log.syserr("invalid port " + ports);
            }
        }
        return 0;
    }

    /**
     * read in the LICENCE_DIR of the AppServer, derived from the USER_DIR, it's
     * values get not tested again!
     *
     * @return String with license directory
     */
    public static String getLicenseDir() {
		return getUserDir()+"/license";
	}

   /**
     * read in the UPLOAD_DIR of the AppServer, if not found
     * in the config-file the system environment, it's
     * values get not tested again!
     *
     * @return String with upload directory
     */
    public static String getUploadDir() {
        String upload_dir = ConfigDB.getOption(null, "UPLOAD_DIR");
        if (upload_dir == null) {
            upload_dir = getDataDir()+"/upload";
		}
        return upload_dir;
    }

    /**
     * used to read in the appserver log file
     *
     * @return String with the AppServer log file
     */
    public static String getAppServerLog() {
        return getServerLogDir()+"/"+ConfigDB.getServerName()+".log";
    }

    /**
     * used to read in the appserver bin directory
     *
     * @return String with the bin directory
     */
    public static String getBinDir() {
        return getSystemDir()+"/bin";
    }

    /**
     * used to read in the appserver users directory
     *
     * @return String with the users directory
     */
    public static String getUsersDir() {
        return getUserDir()+"/users";
    }

    /**
     * used to read in the appserver's READ_ONLY operator
     *
     * @return boolean true if READ_ONLY options set to ON
     */
    public static boolean readOnly() {
        String value = ConfigDB.getOption(null, "READ_ONLY");
        if (value == null)
            return false;
		// Surrounding blanks are trimmed, but "ON" is case-sensitive.
		return value.trim().equals("ON");
    }

    /**
     * used to read in the appserver's appliname
     *
     * @return String with APPLI_NAME (default is GeoShop)
     */
    public static String getAppliName() {
        String appli_name= ConfigDB.getOption(null, "APPLI_NAME");
        if (appli_name != null)
            return appli_name;
		return "GeoShop";
    }

    /**
     * used to read in the temp. directory
     *
     * @return String with the temp directory
	 */
    public static String getTempDir() {
        String temp_dir;
        
        temp_dir= ConfigDB.getOption(null, "TEMP_DIR");
        if( temp_dir == null )
    		return getDataDir()+"/temp";
		return temp_dir;
	}

	/**
	 * returns the directory, where the specific server logfiles (appserver.log)
	 * resides.  Should normally be a subdirectory of the global log-directory.
	 *
	 * @return a String with the server log-directory
	 */
	public static String getServerLogDir () {
		return getDataDir()+"/logs/serverlogs";
	}

    /**
     * used to read in the SMTP mail-providers of this AppServer,
     * if not found in the config-file or as SMTP_HOST in the system
	 * environment, the DNS server gets asked for the MX's
     *
	 * @param mail the mail address to find the host for
     * @return a Vector with Strings the SMTP mail servers IP address or hostname
	 */
    public static Vector getSMTPHosts(String mail) {
    	return DNSProxy.getMailServers(mail);
    }

    /**
     * used to read in service parameter file
     *
     * @return String with the service parameters
     */
    public static String getServiceFile() {
        String sfile = ConfigDB.getOption(null, "SERVICE_FILE");
        if (sfile == null) {
            sfile = "services.srv";
        }
        return FileUtil.expandPath("/services/"+sfile);
    }

    /**
     * used to read in the first SMTP mail-provider of this AppServer
     * for the given mail address.
     *
     * @param mail the mail address to find the host for
     * @return String the SMTP mail server IP address or hostname, null if none found
     */
    public static String getSMTPHost(String mail) {
        Vector hosts = getSMTPHosts(mail);
        // An address without a usable '@' yields an empty list and therefore null.
        if (hosts.size() == 0)
            return null;
		return (String)hosts.elementAt(0);
    }

    /**
     * used to read in the appserver's DEBUG operator
     *
     * @return String with DEBUG parameters
     */
    public static String getDebug() {
        String debug = ConfigDB.getOption(null, "DEBUG");
        if (debug == null)
            return "OFF";
		return debug;
    }

    /**
     * used to read in the ADMIN EMAIL address operator
     * if not found in the config-file or as ADMIN_EMAIL in the system
     * environment.
     *
     * @return String with the ADMIN_EMAIL variable
     */
    public static String getAdminEMail() {
        return ConfigDB.getOption(null, "ADMIN_EMAIL");
    }

    /**
     * used to read in the APPSERVER EMAIL address operator,
     * if not set the ADMIN_EMAIL is taken.
     *
     * @return String with the APPSERVER_EMAIL variable
     */
    public static String getAppServerEMail() {
        String email = ConfigDB.getOption(null, "APPSERVER_EMAIL");
        if (email == null)
			return getAdminEMail();
		return email;
    }


    /**
     * used to read in the HTTP port of this AppServer (HTTP_PORT or PORT),
     * if not found in the config-file or in the system
     * environment, the default value 3501 is taken
     *
     * @return int the HTTP port
     */
    public static int getHTTPPort() {
        String ports = ConfigDB.getOption(null, "HTTP_PORT");
        if( ports == null ) {
        	ports = ConfigDB.getOption(null, "PORT");
        }
        if (ports == null) {
            return 3501;
        } else {
            try {
                return Integer.parseInt(ports);
            } catch (java.lang.NumberFormatException e) {
                Log.syserr("invalid port " + ports);
            }
        }
        // An unparseable value is logged and replaced by the default 3501.
        return 3501;
    }

    /**
     * used to read in the SSL port of this AppServer.
     * 
     * if not found in the config-file or as SSL_PORT in the system
     * environment, the default value -1 is taken
     *
     * @return int the SSL port
     */
    public static int getSslPort() {
        String ports = ConfigDB.getOption(null, "SSL_PORT");
        if (ports == null) {
            return -1;
        } else {
            try {
                return Integer.parseInt(ports);
            } catch (java.lang.NumberFormatException e) {
                Log.syserr("invalid ssl port " + ports);
            }
        }
        // -1 is the value HTTPServer.start treats as "no SSL listener".
        return -1;
    }    
    
    /**
     * used to read in the Admin port of the AppServer,
     * if not found in the config-file or as ADMIN_PORT in the system
     * environment, the HTTP port is taken
     *
     * @return int the Admin TCP/IP port
     */
    public static int getAdminPort() {
        String ports = ConfigDB.getOption(null, "ADMIN_PORT");
        if (ports == null) {
            // Defaulting to the HTTP port means HTTPServer.start opens no separate admin listener.
            return getHTTPPort();
        } else {
            try {
                return Integer.parseInt(ports);
            } catch (java.lang.NumberFormatException e) {
                Log.syserr("invalid port " + ports);
            }
        }
        // An unparseable ADMIN_PORT yields 3501 here, not the configured HTTP port.
        return 3501;
    }

    /**
     * is used inside this AppServer to enable or disable the
     * FTP server
     *
     * @return String ON/OFF (OFF default)
     */
    public static String getFTPServer() {
        String ftp = ConfigDB.getOption(null, "FTP_SERVER");
        if (ftp == null) {
            return "OFF";
        } else
            return ftp;
    }

    /**
     * used to read in the port of the FTP server, default to 21
     *
     * @return int with the FTP socket number
     */
    public static int getFTPPort() {
        String ports = ConfigDB.getOption(null, "FTP_PORT");
        if (ports == null)
            return 21;
        else
        try {
            return Integer.parseInt(ports);
        } catch (java.lang.NumberFormatException e) {
            Log.syserr("invalid ftp port " + ports);
        }
        return 21;
    }

    /**
     * returns the ADMIN_USER variable, this is the default user for the
     * InstallServer...
     *
     * @return String with the default InstallServer user
     */
    public static String getAdminUser() {
    	String admin_user = ConfigDB.getOption("ADMIN_USER");
    	if( admin_user == null )
			admin_user = "Administrator";
		return admin_user;
    }

    /**
     * returns the http URL of this host, this is either 
     * HOST_URL's variable setting, or derived from HOST and HTTP_PORT
     *
     * @return String with the http URL of this host
     */
    public static String getHostURL() {
    	String url = ConfigDB.getOption("HOST_URL");
    	if( url != null )
    		return url;
    	
    	return "http://"+getHost()+":"+getHTTPPort();
    }

    /**
     * returns the REGISTER_URL variable that is used when registering at the master...
     *
     * @return String with the register URL
     */
    public static String getRegisterURL() {
    	String url = ConfigDB.getOption(null, "REGISTER_URL");
    	if( url != null )
    		return url;
    		
    	String master = ConfigDB.getOption(null, "MASTER");
    	// With a MASTER configured, the register URL uses this host's name; without one it uses
    	// localhost.
    	if( master != null )
    		return "http://"+getHost()+":"+getHTTPPort();
    	else
    		return "http://localhost:"+getHTTPPort();
    }

    /**
     * returns the MASTER variable (default is this host on localhost)
     *
     * @return String with the master URL
     */
    public static String getMaster() {
    	String master = ConfigDB.getOption(null, "MASTER");
    	if( master == null )
    		master = "http://localhost:"+getHTTPPort();
    	return master;
    }

    /**
     * returns the interval in which the node should send keep-alive packets
     * to it's master
     *
     * @return int with the interval between alive-packets
     */
    public static int getAliveInterval() {
    	String interval = ConfigDB.getOption(null, "ALIVE_INTERVAL");
    	if( interval == null )
    		return 30;
    	try {
        	return Integer.parseInt(interval);
        } catch (java.lang.NumberFormatException e) {
            Log.syserr("invalid ALIVE_INTERVAL " + interval);
        }
    	
    	return 30;
    }

    /**
     * returns the SERVER_TIMEOUT variable read in from the appserver.ini
     *
     * @return int with the SERVER_TIMEOUT variable
     */
    public static int getServerTimeout() {
    	String timeout = ConfigDB.getOption(null, "SERVER_TIMEOUT");
    	if( timeout == null )
    		return 60;
        try {
        	return Integer.parseInt(timeout);
        } catch (java.lang.NumberFormatException e) {
            Log.syserr("invalid server timeout " + timeout);
        }
        return 60;
    }

    /**
     * returns the PATCHER variable read in from the appserver.ini
     *
     * @return false if PATCHER is OFF, true otherwise
     */
    public static boolean getPatcher() {
    	String m = getOption(null, "PATCHER");
        if( m == null )
        	return true;
        
    	// The comparison ignores case, and any value other than OFF keeps the patcher enabled.
    	if( m.toUpperCase().equals("OFF"))
    		return false;
    	
    	return true;
    }

    /**
     * returns the PATCH_SOURCE variable read in from the appserver.ini
     *
     * @return String with the PATCH_SOURCE variable
     */
    public static String getPatchSource() {
    	return getOption("PATCH_SOURCE");
    }

    /**
     * returns the PATCH_INTERVAL variable read in from the appserver.ini
     *
     * @return int with the PATCH_INTERVAL variable
     */
    public static int getPatchInterval() {
    	String s = getOptionNVL("PATCH_INTERVAL", "0");
    	// Unlike the other numeric getters, a non-numeric value throws NumberFormatException here
    	// instead of falling back to a default.
    	return Integer.parseInt(s);
    }

    /**
     * returns a Vector with the values of the PatchServer options,
     * empty if PATCH_SERVER is not ON
     *
     * @return a Vector with all the patch directories
     */
    public static Vector getPatchDirs() {
    	String patchserver = getOptionNVL("PATCH_SERVER", "OFF");
    	// Only exactly "ON" enables the patch directories.
    	if (!patchserver.equals("ON"))
    		return new Vector(0);

    	Hashtable p = getLocalOptions("PatchServer");
		if (p == null)
    		return new Vector(0);
    		
		// The order of the returned directories follows Hashtable enumeration, which is not
		// defined.
		Vector results = new Vector(p.size());
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			results.add(p.get(key));
		}
		
		return results;
    }

    /**
     * Returns null when there is no Redirector section or no entry for the given name.
     */
    public static String getRedirector(String name) {
    	Hashtable r = getLocalOptions("Redirector");
    	if( r == null )
    		return null;
    	return (String)r.get(name);
    }
    
    /**
     * returns th EMAIL_PROXY flag
     * 
     * @return OFF/ON
     */
    public static String getEMailProxy() {
    	return getOptionNVL("EMAIL_PROXY", "OFF");
    }
    
    /**
     * returns the EMailProxyServer variable
     * format is <SERVER_URL>,<password>
     *
     * @return Vector with the two values
     */
   public static Vector getEMailProxyServer() {
    	String email_proxy_server = getOption(null, "EMAIL_PROXY_SERVER");
    	if (email_proxy_server == null)
    		return null;

		Vector v = StringUtil.toVector(email_proxy_server);
		// Exactly two comma-separated parts are required; anything else is logged and treated as
		// not configured.
		if (v.size() != 2) {
			Log.error("format for EMAIL_PROXY_SERVER is <URL>,<password>");
			return null;
		}

		return v;
    }

    /**
     * returns the THREAD_POOL_SIZE
     *
     * @return the size of the thread pool
     */
    public static int getThreadPoolSize() {
    	// Read through the "AppServer" module; HTTPServer uses this value as the pool size for
    	// every listener.
    	String threads = getOption("THREAD_POOL_SIZE");
    	if( threads == null )
    		return 100;
    	
    	try {
        	return Integer.parseInt(threads);
        } catch (java.lang.NumberFormatException e) {
            Log.syserr("invalid THREAD_POOL_SIZE " + threads);
        }
    	return 100;
    }    
  

   public static Vector getHTTPAuthentify() {
   		// AUTHENTIFY defaults to the WMSServer SWMS_URL, or "SWMS" if that is unset too; the whole
   		// string is lowercased before it is split.
   		String url = getOptionNVL("WMSServer", "SWMS_URL", "SWMS");
   		return StringUtil.toVector(getOptionNVL("AUTHENTIFY", url).toLowerCase());
   }
} // end ConfigDB
