/**
 * Client side of a custom circle.
 */
public class ClientCircle extends ClientGraphics {
	// seqid
	private int seqid;
	// linestyle
	private int lstyle;
	// width
	private float width;
	// coordinates
	private double x;
	private double y;
	// radius
	private double r;
	// fill flag
	private boolean fill;
	/**
	 * Constructor.
	 * @param x circle x coordinate
	 * @param y circle y coordinate
	 * @param r circle radius
	 */
	public ClientCircle(int lstyle, float width, double x, double y, 
						double r, boolean fill) {
		this.lstyle = lstyle;
		this.width = width;
		this.x = x;
		this.y = y;
		this.r = r;
		this.fill = fill;
	}
	/**
	 * Debug output only. It logs the inherited id, which the constructor never sets, so the value
	 * is 0 until setId is called.
	 */
	public void display() {
		Log.message("circle " + id);
	}
	public boolean getFill() {
		return this.fill;
	}
	public int getLStyle() {
		return this.lstyle;
	}
	public double getR() {
		return this.r;
	}
	public float getWidth() {
		return this.width;
	}
	public double getX() {
		return this.x;
	}
	public double getY() {
		return this.y;
	}
	/**
	 * This is a fixed type tag shared by every circle. It carries none of the geometry.
	 */
	public String toString() {
		return "CIRCLE";
	}
}
