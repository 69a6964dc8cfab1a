import java.awt.Panel;
import java.awt.ScrollPane;

/**
 * Shows a panel with scroll bars when it does not fit.
 */
public class ScrollDecorator extends ScrollPane {
	public ScrollDecorator(Panel panel) {
		super(ScrollPane.SCROLLBARS_AS_NEEDED);
		add(panel);
	}
}
