import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Client side of a POLYGON object.
 */
public class ClientPolygon extends ClientGraphics {
	// POLYGON sequence id
	private int seqid;
	// subpolygon boundaries (x and y coordinate arrays, alternating)
	private Vector boundaries = new Vector(10);
	/**
	 * Each call adds one ring as two consecutive elements, x then y. Readers index y with the same
	 * counter they use for x, so both arrays need the same length.
	 */
	public void append(double [] x, double [] y) {
		// append the list of coordinates to polygon list
		boundaries.addElement(x);
		boundaries.addElement(y);
	}
	/**
	 * User debugging method.
	 */
	public void display() {
		// display polygon coordinates
		Log.message("polygon " + id);
		// Steps by 2 to walk ring pairs. Element i is the x array and element i+1 is the y array.
		for (int i=0; i<boundaries.size(); i+=2) {
			Log.message("boundary " + i);
			double [] boundary_x = (double [])boundaries.elementAt(i);
			double [] boundary_y = (double [])boundaries.elementAt(i+1);
			for (int j=0; j<boundary_x.length; j++)
				Log.message("   point " + boundary_x[j] + "/" + boundary_y[j]);
		}
	}
	/**
	 * Return the boundaries enumeration of this object.
	 */
	public Enumeration getBoundaries() {
		return boundaries.elements();
	}
	/**
	 * Shifts every vertex so xo/yo becomes the origin, then scales by 1000 and truncates to int.
	 * For example, x 12.3456 with xo 12 becomes 345. Even-odd winding makes a ring inside another
	 * ring a hole.
	 */
	private GeneralPath getPath1000(double xo, double yo) {
		// path of the boundaries relative to xo/yo,
		// multiplied by 1000
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		Enumeration e = getBoundaries();
		while (e.hasMoreElements()) {
			double [] x = (double [])e.nextElement();
			double [] y = (double [])e.nextElement();
			int pcount = x.length;
			int [] xi = new int[pcount];
			int [] yi = new int[pcount];
			for (int i=0; i<pcount; i++) {
				xi[i] = (int)(1000 * (x[i]-xo));
				yi[i] = (int)(1000 * (y[i]-yo));
			}
			p.append(new Polygon(xi, yi, pcount), false);
		}
		return p;
	}
	/**
	 * Check if a point is inside of this POLYGON.
	 * Coordinates are given in layer units.
	 * @param x
	 * @param y
	 */
	public boolean isInside(double x, double y) {
		// The test point is moved to the origin before conversion, so the ints stay small even for
		// large layer coordinates. The test then only asks whether 0,0 is inside.
		GeneralPath p = getPath1000(x, y);
		return p.contains(0, 0);
	}
	public String toString() {
		return "POLYGON";
	}
}
