import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Client side of a Raster layer.
 */
public class ClientRaster extends ClientGraphics {
	// RASTER sequence id
	private int seqid;
	// subpolygon boundaries (x and y coordinate arrays, alternating)
	private Vector boundaries = new Vector(10);
	// file name
	private String fname;
	// grid size
	private int gridsize;
	// filter params
	private String params;
	/**
	 * Each ring is stored as two consecutive elements, x then y. getPath1000 reads them back in
	 * that order and uses the length of x for both.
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
		// Logs only the id. File name, grid size and params are not shown.
		Log.message("raster " + this.id);
	}
	/**
	 * Return the Enumeration object of the boundary polygons.
	 */
	public Enumeration getBoundaries() {
		return boundaries.elements();
	}
	/**
	 * Return the file name of this raster layer.
	 */
	public String getFName() {
		return this.fname;
	}
	/**
	 * Return the grid size of this raster layer.
	 */
	public int getGridSize() {
		return this.gridsize;
	}
	/**
	 * Return the filter params of this raster layer.
	 */
	public String getParams() {
		return this.params;
	}
	/**
	 * Scales each vertex by 1000 and truncates to int, so 1.23456 becomes 1234. Values beyond the
	 * int range after scaling are clamped by the cast. Even-odd winding makes a ring inside
	 * another ring a hole.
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
	 * Check if coordinates are inside of it (compared multiplied by 1000).
	 * @param x
	 * @param y
	 */
	public boolean isInside(double x, double y) {
		GeneralPath p = getPath1000();
		// The test point is scaled but not truncated, so it is compared against the truncated
		// outline.
		return p.contains(1000 * x, 1000 * y);
	}
	/**
	 * Set the file name of this raster layer.
	 */
	public void setFName(String fname) {
		this.fname = fname;
	}
	/**
	 * Set the grid size of this raster layer.
	 */
	public void setGridSize(int gridsize) {
		this.gridsize = gridsize;
	}
	/**
	 * Set the filter params of this raster layer.
	 */
	public void setParams(String params) {
		this.params = params;
	}
	public String toString() {
		return "RASTER";
	}
}
