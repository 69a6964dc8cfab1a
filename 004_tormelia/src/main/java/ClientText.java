/**
 * Client side of a TEXT object.
 */
public class ClientText extends ClientGraphics {
	// text horizontal alignment constants
	public static final int HALI_LEFT = 0;
	/**
	 * HALI and VALI values overlap (0 is both LEFT and TOP). An alignment int means nothing unless
	 * you know which getter it came from.
	 */
	public static final int HALI_CENTER = 1;
	public static final int HALI_RIGHT = 2;
	// text vertical alignment constants
	public static final int VALI_TOP = 0;
	public static final int VALI_CAPS = 1;
	public static final int VALI_HALF = 2;
	public static final int VALI_BASE = 3;
	public static final int VALI_BOTTOM = 4;
	// text string
	private String txt;
	// x,y coordinates
	private double x;
	private double y;
	// height
	private double height;
	// angle
	private double rot;
	// horizontal alignemnt constants
	private int hali;
	// vertical alignemnt constants
	private int vali;
	// font name
	private String font;
	// slant angle
	private double slant;
	// x-scale factor
	private double xscale;
	/**
	 * Constructor.
	 */
	public ClientText(String txt, String font, double height, double slant,
						double xscale, int hali, int vali, double x,
						double y, double rot) {
		// Every argument is stored as given. hali and vali are not checked against the constants
		// above, and height, slant, xscale and rot are not range-checked.
		this.txt = txt;
		this.font = font;
		this.height = height;
		this.slant = slant;
		this.xscale = xscale;
		this.hali = hali;
		this.vali = vali;
		this.x = x;
		this.y = y;
		this.rot = rot;
	}
	public void display() {
		// Writes to standard output, not Log, and shows only the text and its position.
		System.out.println("text " + this.txt + " at " + x + "/" + y);
	}
	/**
	 * Return the font of this object.
	 */
	public String getFont() {
		return this.font;
	}
	/**
	 * Return the horizontal alignment of this object.
	 */
	public int getHAli() {
		return this.hali;
	}
	/**
	 * Return the height of this object.
	 */
	public double getHeight() {
		return this.height;
	}
	/**
	 * Return the rotation of this object.
	 */
	public double getRot() {
		return this.rot;
	}
	/**
	 * Return the slant of this object.
	 */
	public double getSlant() {
		return this.slant;
	}
	/**
	 * Return the text of this object.
	 */
	public String getTxt() {
		return this.txt;
	}
	/**
	 * Return the vertical alignment of this object.
	 */
	public int getVAli() {
		return this.vali;
	}
	/**
	 * Return the x coordinate of this object.
	 */
	public double getX() {
		return this.x;
	}
	/**
	 * Return the x-scale of this object.
	 */
	public double getXScale() {
		return this.xscale;
	}
	/**
	 * Return the y coordinate of this object.
	 */
	public double getY() {
		return this.y;
	}
	/**
	 * This is a fixed type tag. getTxt returns the displayed string.
	 */
	public String toString() {
		return "TEXT";
	}
}
