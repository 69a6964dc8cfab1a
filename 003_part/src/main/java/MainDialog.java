/**
 * The client's main dialog: its map panel, and the logout when the applet goes.
 */
public class MainDialog {
	public static GeoPanel geoPanel;

	public static void logout() {
		Session.disconnect();
	}
}
