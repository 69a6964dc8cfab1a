import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * The shop: the map (GeoPanel), the object information (InfoPanel) and a status line; the
 * EmptyPanel with its message when there is no connection or no map image.
 */
public class ShopDialog extends Panel {
	private static Label status = new Label("");

	public ShopDialog() {
		setLayout(new BorderLayout());
	}

	public void init() {
		add(BorderLayout.SOUTH, status);
		if (!Session.connect()) {
			showEmpty(EmptyPanel.notConnected);
			return;
		}
		InfoPanel infoPanel = new InfoPanel();
		add(BorderLayout.EAST, infoPanel);
		infoPanel.init();
		GeoPanel geoPanel = new GeoPanel(infoPanel);
		MainDialog.geoPanel = geoPanel;
		if (!geoPanel.init()) {
			showEmpty(EmptyPanel.noImageGet);
			return;
		}
		add(BorderLayout.CENTER, geoPanel);
		validate();
	}

	private void showEmpty(int type) {
		EmptyPanel emptyPanel = new EmptyPanel();
		add(BorderLayout.CENTER, emptyPanel);
		emptyPanel.init();
		emptyPanel.run(type);
		validate();
	}

	public static void setStatus(String text) {
		status.setText(text);
	}
}
