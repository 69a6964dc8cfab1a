/**
 * The client's command menu. This client shows no command buttons.
 */
public class MainMenu {
	public static void removeCommandButtons() {
	}

	public static void setNotConnected() {
		ShopDialog.setStatus(Session.getString("commandStatus.notConnected"));
	}
}
