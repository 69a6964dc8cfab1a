/**
 * The client's log on the console; debug lines only when debugging is on.
 */
public class Log {
	private static boolean debug = false;

	public static void setDebug(boolean debug) {
		Log.debug = debug;
	}

	public static void debug(String message) {
		if (debug) System.out.println("DEBUG " + message);
	}

	public static void error(String message) {
		System.err.println("ERROR " + message);
	}
}
