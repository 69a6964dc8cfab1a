import java.util.Vector;

/**
 * Client side of a POLYLINE object.
 */
public class ClientPolyline extends ClientGraphics {
	// POLYLINE sequence id
	private int seqid;	
	// linestyle
	private int lstyle;
	// width
	private float width;
	// polyline coordinates
	private double [] x;
	private double [] y;
	/**
	 * Constructor. Creates polyline object from string. String must
	 * have this syntax:
	 * x1/y1 x2/y2 x3/y3 ....
	 * @param pols polyline coordinates as a string
	 */
	public ClientPolyline(int lstyle, float width, String pols) {
		this.lstyle = lstyle;
		this.width = width;
		// parse polyline string
		Vector v = StringUtil.toVector(pols);
		// Allocates one entry for every token StringUtil.toVector returns. For "1/2 3.5/4" in the
		// syntax above, x becomes {1, 3.5} and y becomes {2, 4}.
		x = new double[v.size()];
		y = new double[v.size()];
		// get coordinate points
		for (int i=0; i<v.size(); i++) {
			String cs = (String)v.elementAt(i);
			// Splits at the first slash: the text before it is x and the text after it is y.
			int index = cs.indexOf("/");
			if (index < 0) break;
			try {
				x[i] = Double.valueOf(cs.substring(0, index)).doubleValue();
				y[i] = Double.valueOf(cs.substring(index+1)).doubleValue();
			} catch (Exception e) {
				break;
			}
		}
		v = null;
	}
	/**
	 * Constructor.
	 * @param x polyline x coordinates
	 * @param y polyline y coordinates
	 */
	public ClientPolyline(int lstyle, float width, double [] x, double [] y) {
		this.lstyle = lstyle;
		this.width = width;
		// The arrays are stored as given, not copied, and getX/getY return them directly. Callers
		// and this object therefore share the same arrays.
		this.x = x;
		this.y = y;
	}
	/**
	 * User debugging method.
	 */
	public void display() {
		Log.message("polyline " + id);
	}
	/**
	 * Return the line style.
	 */
	public int getLStyle() {
		return this.lstyle;
	}
	/**
	 * Return the width.
	 */
	public float getWidth() {
		return this.width;
	}
	/**
	 * Get the x coordinates of this object.
	 */
	public double [] getX() {
		return this.x;
	}
	/**
	 * Get the y coordinates of this object.
	 */
	public double [] getY() {
		return this.y;
	}
	public String toString() {
		return "POLYLINE";
	}
}
