/**
 * Client side of a DBMap icon.
 */
public class ClientIcon extends ClientGraphics {
	// x,y coordinates in layer units
	private double x;
	private double y;
	// icon file
	private String fname = "";
	/**
	 * Logs only the id. The coordinates and the icon file are left out.
	 */
	public void display() {
		Log.message("db icons " + id);
	}
	/**
	 * Return the icon file of this object.
	 */
	public String getIconFile() {
		// This starts as an empty string, not null, so it stays non-null unless setIconFile is
		// given null.
		return this.fname;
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
	 * Set the icon file.
	 */
	public void setIconFile(String fname) {
		this.fname = fname;
	}
	/**
	 * Set the x coordinate of this object.
	 */
	public void setX(double x) {
		this.x = x;
	}
	/**
	 * Set the y coordinate of this object.
	 */
	public void setY(double y) {
		this.y = y;
	}
	public String toString() {
		return "ICON";
	}
}
