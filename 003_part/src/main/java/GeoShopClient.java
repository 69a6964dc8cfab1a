import java.applet.Applet;
import java.awt.BorderLayout;

/**
* GeoShopClient
*
* This applet is used to activate the Shopping client
*/
public class GeoShopClient extends Applet {
	public static final String Appli = "GeoShop Client Version 2.10f";
	public static final String Copyright = "(c) Acme Maps GmbH, 1998-2010";

	/**
	 * Called before unloading Applet
	 */
	public void destroy() {
		MainDialog.logout();
	}

  /**
   * Get Applet information
   *
   * @return Applet information
   */
  public String getAppletInfo() {
    return "Name: Acme Maps GeoShop Client\r\n" +
           	"Author: Anna Beispiel, Ben Muster, Carl Probe, Dora Test";
  }

	/**
	 * Init Applet
	 */
	public void init() {

		this.setLayout(new BorderLayout());
		Log.setDebug(true);
		Log.debug(Appli);
		Log.debug("Initializing GeoShopApplet");

		Session.initParams(this);
		Layout.init();

		ShopDialog shopDialog = new ShopDialog();

		shopDialog.init();
		this.add(BorderLayout.CENTER, shopDialog);
		Log.debug("Initializing GeoShopApplet Done");

	}

	public void start() {
	}

	public void stop() {
	}

}
