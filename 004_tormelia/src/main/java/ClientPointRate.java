/**
 * Client side of a POINT_RATE object.
 */
public class ClientPointRate extends ClientGraphics {
	// x,y coordinates in layer units (not pixels!)
	private double x;
	private double y;
	/**
	 * Creates POINT_RATE object from x,y coordinates.
	 * @param x
	 * @param y
	 */
	public ClientPointRate(double x, double y) {
		this.x = x;
		this.y = y;
	}
	/**
	 * User debugging method.
	 */
	public void display() {
		// Writes to standard output, not Log as most other client objects do.
		System.out.println("point rate " + this.getRClass() + " at " + x + "/" + y);
	}
	/**
	 * Return the rclass (rate default) of this object.
	 */
	public String getRClass() {
		// The rate class has no field of its own. It is the inherited oclass, so setOClass and
		// setRClass change the same value.
		return this.getOClass();
	}
	/**
	 * Return the x coordinate of this object.
	 */
	public double getX() {
		return this.x;
	}
	/**
	 * Return the y coordinate of this object.
	 */
	public double getY() {
		return this.y;
	}
	/**
	 * Set the class name (rate name).
	 */
	public void setRClass(String rclass) {
		this.setOClass(rclass);
	}
	public String toString() {
		return "POINT_RATE";
	}
}
