import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;

import java.applet.Applet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The client's session with the shop: its parameters (-server, -user, -password, -width,
 * -height), the GeoShop Client port calls and the current map range and view.
 */
public class Session {
	public static Applet thisApplet;
	public static boolean browserMode = false;
	public static String userName;
	public static String userPassword;

	private static Hashtable params = new Hashtable();
	private static ResourceBundle texts = ResourceBundle.getBundle("client");
	private static int sessionid = 0;
	private static Vector layers = new Vector();
	private static Vector privileges = new Vector();
	private static Vector views = new Vector();
	private static String view = "";
	private static double minX, minY, maxX, maxY;

	public static void initParams(Hashtable arguments) {
		params = arguments;
		userName = getParam("user");
		userPassword = getParam("password");
	}

	/**
	 * Takes the applet's parameters where a browser hands them in; a frame's applet has none.
	 */
	public static void initParams(Applet applet) {
		thisApplet = applet;
		String[] names = {"server", "user", "password", "width", "height"};
		for (int i = 0; i < names.length; i++) {
			try {
				String value = applet.getParameter(names[i]);
				if (value != null) params.put(names[i], value);
			} catch (Exception e) {
			}
		}
		initParams(params);
	}

	public static String getParam(String name) {
		return (String) params.get(name);
	}

	private static int getIntParam(String name, int nvl) {
		try {
			return Integer.parseInt(getParam(name));
		} catch (Exception e) {
			return nvl;
		}
	}

	public static int getDialogWidth() {
		return getIntParam("width", GeoShopClientF.DefaultWidth);
	}

	public static int getDialogHeight() {
		return getIntParam("height", GeoShopClientF.DefaultHeight);
	}

	public static int getMenuWidth() {
		return getIntParam("menu_width", 0);
	}

	public static String getFont() {
		return "Dialog";
	}

	/**
	 * The text of a key; a text that is no key stands for itself.
	 */
	public static String getString(String key) {
		return texts.containsKey(key) ? texts.getString(key) : key;
	}

	private static Vector call(int reqid, Vector arguments) throws Exception {
		return new HTTPCallClient(getParam("server"), "GeoShop", "Client", reqid, sessionid).execute(arguments);
	}

	/**
	 * Logs in; the first view's range (minx, miny, maxx, maxy) becomes the map range.
	 */
	public static boolean connect() {
		try {
			Vector arguments = new Vector(2);
			arguments.addElement(userName);
			arguments.addElement(userPassword);
			Vector results = call(0, arguments);
			sessionid = ((Integer) results.elementAt(0)).intValue();
			layers = (Vector) results.elementAt(4);
			privileges = (Vector) results.elementAt(5);
			views = (Vector) results.elementAt(6);
			if (views.size() > 0) {
				Hashtable v = (Hashtable) views.elementAt(0);
				view = (String) v.get("name");
				setRange(((Double) v.get("minx")).doubleValue(), ((Double) v.get("miny")).doubleValue(),
					((Double) v.get("maxx")).doubleValue(), ((Double) v.get("maxy")).doubleValue());
			}
			return true;
		} catch (Exception e) {
			Log.error("connect: " + e.getMessage());
			sessionid = 0;
			return false;
		}
	}

	public static void disconnect() {
		if (sessionid == 0) return;
		try {
			call(1, new Vector(0));
		} catch (Exception e) {
			Log.error("disconnect: " + e.getMessage());
		}
		sessionid = 0;
	}

	public static boolean isConnected() {
		return sessionid != 0;
	}

	/** The user may ask for object information. */
	public static boolean hasInfo() {
		return privileges.contains("info");
	}

	/** The views, each with a display_name (its name where it has none). */
	public static Vector getViews() {
		Vector result = new Vector(views.size());
		for (int i = 0; i < views.size(); i++) {
			Hashtable v = (Hashtable) ((Hashtable) views.elementAt(i)).clone();
			if (v.get("display_name") == null) v.put("display_name", v.get("name"));
			result.addElement(v);
		}
		return result;
	}

	public static String getView() {
		return view;
	}

	public static void setRange(double x1, double y1, double x2, double y2) {
		minX = x1;
		minY = y1;
		maxX = x2;
		maxY = y2;
	}

	public static double getMinX() { return minX; }
	public static double getMinY() { return minY; }
	public static double getMaxX() { return maxX; }
	public static double getMaxY() { return maxY; }

	private static IServerSelection selection(Vector ids) {
		IServerSelection sel = new IServerSelection();
		sel.setRange(minX, minY, maxX, maxY);
		sel.setParams(layers);
		sel.setView(view);
		sel.setIds(ids);
		return sel;
	}

	/**
	 * The map image of the current range, with the objects of the ids highlighted; null when none comes.
	 */
	public static byte[] getImage(int width, int height, Vector ids) {
		try {
			Vector arguments = new Vector(3);
			arguments.addElement(selection(ids));
			arguments.addElement(new Integer(width));
			arguments.addElement(new Integer(height));
			return (byte[]) call(8, arguments).elementAt(2);
		} catch (Exception e) {
			Log.error("getImage: " + e.getMessage());
			return null;
		}
	}

	/** The objects at a point: Hashtables with class, id and link. */
	public static Vector getLinks(double x, double y, String oclass) throws Exception {
		Vector arguments = new Vector(3);
		arguments.addElement(selection(null));
		arguments.addElement(new Double(x));
		arguments.addElement(new Double(y));
		return call(17, arguments);
	}

	public static String getFirstLink(double x, double y, String oclass) throws Exception {
		Vector arguments = new Vector(4);
		arguments.addElement(selection(null));
		arguments.addElement(new Double(x));
		arguments.addElement(new Double(y));
		arguments.addElement(oclass);
		Vector results = call(11, arguments);
		return results == null || results.size() == 0 ? "" : (String) results.elementAt(0);
	}
}
