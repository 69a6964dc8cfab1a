import ch.tormelia.util.ArgumentUtil;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;

/**
 * GeoShopClientF
 * 
 * This frame is used to activate the Shopping client in App Mode
 */
public class GeoShopClientF extends Frame implements WindowListener {
  public static final int DefaultWidth = 800;
  public static final int DefaultHeight = 600;

  /**
   * GeoShopClientF Constructor
   * 
   * @param title
   *          title of the frame
   */
  public GeoShopClientF(String title) {
    super(title);
  }

  /**
   * Sizes the frame from the session settings and embeds the client applet
   */
  public void init(int width, int height) {
    resize(Session.getDialogWidth(), Session.getDialogHeight());
    GeoShopClient geoShopClient = new GeoShopClient();
    geoShopClient.init();
    geoShopClient.start();
    this.add("Center", geoShopClient);
    addWindowListener(this);
  }

  public static void main(String[] args) {
    Hashtable arguments = ArgumentUtil.getArguments(args);
    ArgumentUtil.setProxy(arguments);
    Session.initParams(arguments);
    GeoShopClientF f = new GeoShopClientF(GeoShopClient.Appli);
    f.init(GeoShopClientF.DefaultWidth, GeoShopClientF.DefaultHeight);
    f.show();
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowClosing(WindowEvent e) {
		Session.disconnect();
    System.exit(1);
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }
}
