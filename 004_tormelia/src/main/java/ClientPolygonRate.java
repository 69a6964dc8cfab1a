import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Client side of a POLYGON_RATE object.
 */
public class ClientPolygonRate extends ClientGraphics {
	// POLYGON_RATE sequence id
	private int seqid;
	// subpolygon boundaries (x and y coordinate arrays, alternating)
	private Vector boundaries = new Vector(10);
	public void append(double [] x, double [] y) {
		// append the list of coordinates to polygon list
		boundaries.addElement(x);
		boundaries.addElement(y);
	}
	/**
	 * User debugging method.
	 */
	public void display() {
		// Logs the rate class instead of the id.
		Log.message("polygon rate " + this.getRClass());
	}
	/**
	 * Return the boundaries enumeration of this object.
	 */
	public Enumeration getBoundaries() {
		return boundaries.elements();
	}
	/**
	 * Unlike the polygon version, this does not shift the coordinates. Each one is scaled by 1000
	 * and truncated, so 2.0005 becomes 2000. Even-odd winding treats inner rings as holes.
	 */
	public GeneralPath getPath1000() {
		// return the path object from polygon coordinates.
		// The x,y coordinates are multiplied by 1000: 
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		Enumeration e = getBoundaries();
		while (e.hasMoreElements()) {
			double [] x = (double [])e.nextElement();
			double [] y = (double [])e.nextElement();
			int pcount = x.length;
			int [] xi = new int[pcount];
			int [] yi = new int[pcount];
			for (int i=0; i<pcount; i++) {
				xi[i] = (int)(1000 * x[i]);
				yi[i] = (int)(1000 * y[i]);
			}
			p.append(new Polygon(xi, yi, pcount), false);
		}
		return p;
	}
	/**
	 * Return the rclass of this object.
	 */
	public String getRClass() {
		return this.getOClass();
	}
	/**
	 * Check if coordinates are inside of it (compared multiplied by 1000).
	 * @param x
	 * @param y
	 */
	public boolean isInside(double x, double y) {
		GeneralPath p = getPath1000();
		// The point is scaled the same way but not truncated. It is therefore compared against the
		// truncated integer outline.
		return p.contains(1000 * x, 1000 * y);
	}
	/**
	 * Set the class name (rate name).
	 */
	public void setRClass(String rclass) {
		this.setOClass(rclass);
	}
	public String toString() {
		return "POLYGON_RATE";
	}
}
