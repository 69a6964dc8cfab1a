import java.awt.Color;

/**
 * Generic client side 2d graphics object.
 */
public abstract class ClientGraphics {
	// id
	protected int id;
	// color as int
	protected int color;
	// layer name
	protected String layer;
	// object alpha
	protected float alpha;
	// oclass
	protected String oclass;
	// url
	protected String url;
	// model name
	protected String model;
	/**
	 * Display object on screen.
	 */
	public abstract void display();
	/**
	 * Get the alpha value.
	 */
	public float getAlpha() {
		return this.alpha;
	}
	/**
	 * Get the color value.
	 */
	public Color getColor() {
		// Color is kept as a packed int. new Color(int) reads it as 0xRRGGBB and makes it fully
		// opaque, so the separate alpha field is not folded in. For example, 0xFF0000 gives red.
		return new Color(color);
	}
	/**
	 * Get the id of this object.
	 */
	public int getId() {
		return this.id;
	}
	/**
	 * Get layer name.
	 */
	public String getLayer() {
		return this.layer;
	}
	/**
	 * Get model type.
	 */
	public String getModel() {
		return this.model;
	}
	/**
	 * Return the type of this object.
	 */
	public String getOClass() {
		return this.oclass;
	}
	/**
	 * Get html base.
	 */
	public String getURL() {
		return this.url;
	}
	/**
	 * Set the alpha value.
	 */
	public void setAlpha(float a) {
		this.alpha = a;
	}
	/**
	 * Set color.
	 */
	public void setColor(int color) {
		this.color = color;
	}
	/**
	 * Set the id of this object.
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Set layer name.
	 */
	public void setLayer(String layer) {
		this.layer = layer;
	}
	/**
	 * Set model type.
	 */
	public void setModel(String model) {
		this.model = model;
	}
	/**
	 * Set the oclass name.
	 */
	public void setOClass(String oclass) {
		this.oclass = oclass;
	}
	/**
	 * Set html base.
	 */
	public void setURL(String url) {
		this.url = url;
	}
	/**
	 * Subclasses return a fixed type tag such as CIRCLE or POLYGON, not a description of the
	 * object's contents.
	 */
	public abstract String toString();
}
