import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Class for accessing/getting system settings.
 * @see          java.util.Hashtable
 */
public class ConfigDB {
	/**
	 * This method initializes the configuration class.
	 */
	public static void initialize() {
	}
	/**
	 * Return true if coordinates are drawn on screen.
	 */
	public static boolean drawCoordinates() {
		// Only OFF turns coordinates off, compared after trimming and ignoring case. Any other
		// value, or no value at all, leaves them on.
		String value = ConfigDB.getOption("DRAW_COORDINATES");
		// default coordinates on
		if (value == null)
			return true;
		// test if turned off
		else if (value.toUpperCase().trim().equals("OFF"))
			return false;
		return true;
	}
	/**
	 * Return true if extents are drawn on screen.
	 */
	public static boolean drawExtents() {
		// Same rule as drawCoordinates: only a trimmed OFF, in any case, turns extents off.
		String value = ConfigDB.getOption("DRAW_EXTENTS");
		// default extents on
		if (value == null)
			return true;
		// test if turned off
		else if (value.toUpperCase().trim().equals("OFF"))
			return false;
		return true;
	}
	/**
	 * Return the directory for server executable.
	 */
	public static String getBinDir() {
		String temp_dir = ConfigDB.getOption("BIN_DIR");
		// Without BIN_DIR, this falls back to the bin folder under the system directory, joined
		// with a backslash.
		if (temp_dir == null)
			return ConfigDB.getSystemDir() + "/bin";
		else
			return temp_dir;
	}
	/**
	 * Return the data directory.
	 */
	public static String getDataDir() {
		return GeoMapServer.app.getDataDir();
	}
	/**
	 * Return the debug level.
	 */
	public static String getDebug() {
		String debug = ConfigDB.getOption("DEBUG");
		// The value is returned as configured, without normalizing case. OFF is only the default.
		if (debug == null)
			return "OFF";
		else
			return debug;
	}
	/**
	 * Get the default draw units.
	 */
	public static String getDrawUnits() {
		String w = ConfigDB.getOption("DRAW_UNITS");
		if (w == null)
			return("");
		return w;
	}
	/**
	 * Return the HTTP port of server for indirect (HTTP) connections.
	 */
	private static int getHTTPPort() {
		// get port
		String ports = ConfigDB.getOption("HTTP_PORT");
		// HTTP_PORT takes precedence and PORT is the fallback. 3501 is used when neither is set.
		if (ports == null)
			ports = ConfigDB.getOption("PORT");
		if (ports == null)
			return 3501;
		try {
			// A non-numeric value is logged and replaced by 3501 instead of failing. The number's
			// range is not checked.
			return Integer.parseInt(ports);
		} catch (NumberFormatException e) {
			Log.syserr("invalid port " + ports);
			// return default port
			return 3501;
		}
	}
	/**
	 * Return the default highlight color.
	 */
	public static String getHighlightColor() {
		String v = ConfigDB.getOption("HIGHLIGHT_COLOR");
		// Returns null when HIGHLIGHT_COLOR is unset, because there is no default.
		return v;
	}	
	/**
	 * Return the name of server host.
	 */
	public static String getHost() {
		String host = ConfigDB.getOption("HOST");
		// If HOST is unset and the local host name cannot be resolved, the exception is dropped
		// and null is returned.
		try {
			if (host == null) 
				host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}
		return host;
	}
	/**
	 * Return the default host URL for HTTP requests.
	 */
	public static String getHostURL() {
		String url = ConfigDB.getOption("HOST_URL");
		if (url != null)
			return url;
		return "http://" + ConfigDB.getHost() + ":" + ConfigDB.getHTTPPort();
	}
	/**
	 * Return the default layers directory.
	 */
	public static String getLayersDir() {
		String s = ConfigDB.getOption("LAYERS_DIR");
		// LAYERS_DIR overrides. Otherwise this uses the layers folder under the data directory.
		if (s == null)
			s = ConfigDB.getDataDir() + "/layers";
		return s;
	}
	/**
	 * Return a parameter for a given key. Return null if parameter
	 * doesn't exist.
	 * @param option name of key
	 */
	public static String getOption(String option) {
		// Every option lives in the GeoMapServer section of the application configuration, and all
		// getters in this class read through here.
		return GeoMapServer.app.getOption("GeoMapServer", option);
	}
	/**
	 * Return a parameter for a given key. Return nvl if parameter
	 * doesn't exist.
	 * @param option name of key
	 * @param nvl	this string will be returned if parameter not exists
	 */
	public static String getOptionNVL(String option, String nvl) {
		return GeoMapServer.app.getOptionNVL("GeoMapServer", option, nvl);
	}

	/**
	 * Return the configuration as a hashtable.
	 */
	public static Hashtable getOptions() {
		return GeoMapServer.app.getOptions("GeoMapServer");
	}
	/**
	 * Return the pool directory.
	 */
	public static String getPoolDir() {
		// Always derived from the data directory. No option overrides it.
		return ConfigDB.getDataDir() + "/pool";
	}
	/**
	 * Return the system directory.
	 */
	public static String getSystemDir() {
		return GeoMapServer.app.getSystemDir();
	}
	/**
	 * Return the temp directory.
	 */
	public static String getTempDir() {
		return GeoMapServer.app.getTempDir();
	}
	/**
	 * Return the user directory.
	 */
	public static String getUserDir() {
		return GeoMapServer.app.getUserDir();
	}
	/**
	 * Get the default user units.
	 */
	public static String getUserUnits() {
		String w = ConfigDB.getOption("USER_UNITS");
		// Defaults to m when USER_UNITS is unset, whereas DRAW_UNITS defaults to an empty string.
		if (w == null)
			return("m");
		return w;
	}
	/**
	 * Return the default views directory.
	 */
	public static String getViewsDir() {
		// Always derived from the user directory. No option overrides it.
		return ConfigDB.getUserDir() + "/views";
	}
	/**
	 * Get the watermark which is displayed on the map.
	 */
	public static String getWatermark() {
		String w = ConfigDB.getOption("WATERMARK");
		if (w == null)
			return("");
		return w;
	}
	/**
	 * Get the second watermark which is displayed on the map.
	 */
	public static String getWatermark2() {
		String w = ConfigDB.getOption("WATERMARK2");
		if (w == null)
			return("");
		return w;
	}
	/**
	 * Return true if all image requests are logged.
	 */
	public static boolean logImageRequests() {
		// Only the exact value ON enables logging. The comparison is case-sensitive and untrimmed,
		// so "on" or " ON" leave logging off.
		String log = ConfigDB.getOptionNVL("LOG_IMAGE_REQUESTS", "OFF");
		if (log.equals("ON"))
			return true;
		else 
			return false;
	}
	/**
	 * Return true if server has read only access to data.
	 */
	public static boolean readOnly() {
		String value = ConfigDB.getOption("READ_ONLY");
		// user values
		if (value == null)
			return false;
		// Trimmed but case-sensitive: ON enables read-only mode and on does not. An unset option
		// means writable.
		return value.trim().equals("ON");
	}

	/**
	 * Set the value for an option.
	 * @param option	option name
	 * @param value		value to be set for option
	 */
	public static void setOption(String option, String value) {
		// Writes to the same GeoMapServer section that getOption reads.
		GeoMapServer.app.setOption("GeoMapServer", option, value);
	}

}
