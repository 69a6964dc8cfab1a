import java.awt.Dimension;
import java.awt.Panel;
import java.awt.ScrollPane;

/**
 * Shows a panel with scroll bars when it does not fit. It is as wide as the panel wants, its
 * height is the one its container gives.
 */
public class ScrollDecorator extends ScrollPane {
	private Panel panel;

	public ScrollDecorator(Panel panel) {
		super(ScrollPane.SCROLLBARS_AS_NEEDED);
		this.panel = panel;
		add(panel);
	}

	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		return new Dimension(panel.getPreferredSize().width + getVScrollbarWidth(), d.height);
	}
}
