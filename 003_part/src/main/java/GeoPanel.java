import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.util.Vector;

/**
 * The map: the image of the session's range; a click asks the InfoPanel for the objects there.
 */
public class GeoPanel extends Panel {
	public static GeoCanvas geoCanvas;
	private InfoPanel infoPanel;
	private boolean info = true;

	public GeoPanel(InfoPanel infoPanel) {
		this.infoPanel = infoPanel;
		setLayout(new BorderLayout());
		geoCanvas = new GeoCanvas();
		add(BorderLayout.CENTER, geoCanvas);
	}

	/**
	 * Shows the map of the session's range; false when no image comes.
	 */
	public boolean init() {
		return geoCanvas.view(Session.getMinX(), Session.getMinY(), Session.getMaxX(), Session.getMaxY(), null,
			Layout.GeoViewAnimate);
	}

	/** Clicks select objects for the InfoPanel. */
	public void setInfo() {
		info = true;
	}

	public class GeoCanvas extends Canvas {
		public static final int SIZE = 500;
		private Image image;

		public Dimension getPreferredSize() {
			return new Dimension(SIZE, SIZE);
		}

		/**
		 * Shows the range with the objects of the ids highlighted; false when no image comes.
		 */
		public boolean view(double x1, double y1, double x2, double y2, Vector ids, boolean animate) {
			Session.setRange(x1, y1, x2, y2);
			byte[] bytes = Session.getImage(SIZE, SIZE, ids);
			if (bytes == null) return false;
			image = Toolkit.getDefaultToolkit().createImage(bytes);
			repaint();
			return true;
		}

		public void paint(Graphics g) {
			if (image != null) g.drawImage(image, 0, 0, SIZE, SIZE, this);
		}

		public boolean mouseDown(Event e, int px, int py) {
			if (!info) return false;
			double x = Session.getMinX() + (Session.getMaxX() - Session.getMinX()) * px / SIZE;
			double y = Session.getMaxY() - (Session.getMaxY() - Session.getMinY()) * py / SIZE;
			infoPanel.getInfo(x, y, "*");
			return true;
		}
	}
}
