import java.awt.Color;

/**
 * The colours and choices of the client's look.
 */
public class Layout {
	public static Color ColorMenuTitleBackground;
	public static Color ColorMenuTitleText;
	public static Color ColorMenuText;
	public static Color ColorMenuButtonBackground;
	/** Object values are shown in the browser rather than in the panel. */
	public static boolean infopanelbrowserdefault;
	/** The user may choose the browser display. */
	public static boolean infopanelbrowserselect;
	/** A highlighted range is shown at once (no animation). */
	public static boolean GeoViewAnimate;

	public static void init() {
		ColorMenuTitleBackground = new Color(0x33, 0x66, 0x99);
		ColorMenuTitleText = Color.white;
		ColorMenuText = Color.black;
		ColorMenuButtonBackground = Color.lightGray;
		infopanelbrowserdefault = false;
		infopanelbrowserselect = true;
		GeoViewAnimate = false;
	}
}
