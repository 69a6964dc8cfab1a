/*
 * Fills the client area when no other content is shown. init puts in a title row that holds only a
 * label of spaces, which keeps room free. The label's width comes from the longest view name, or
 * from the session menu width when that is positive. run rebuilds the panel for one of two codes:
 * a localized title, a multi-line message in a scrolling area, and a new status line in the
 * dialog. Both methods remove all children first, so whichever ran last decides what is shown.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.util.Hashtable;
import java.util.Vector;

/**
* EmptyPanel
*
* this panel is shown as placeholder, or with a message when not connected
* or when no image could be fetched
*/
public class EmptyPanel extends Panel implements Initiable {
	/**
	 * Codes for run; any other value only clears the command buttons and lays out the current
	 * contents again.
	 */
	public static int notConnected		= 1;
	public static int noImageGet		= 2;

	private Panel panel;
	private Panel title;
	private Label label;

	public EmptyPanel() {
	}

	public void init() {
		int i, w;
		final int label_length = 50;
		String label_value = "";
		int view_length = 0;

		for(i=0; i<label_length; i++) {
			label_value+=" ";
		} // for i
		// calculate letter length -> use a considered tuning factor!!!
		Vector vs = Session.getViews();

		for(i=0;i<vs.size();i++) {
			Hashtable v = (Hashtable)vs.elementAt(i);
			String n = (String) v.get("display_name");
			// Each view entry must carry a display_name string; the longest length is kept.
			if (view_length<n.length()) { view_length=n.length(); }
		}
		// Adds two spaces for each character the longest name has beyond 23 (50/2-2). A
		// 30-character name gives 7 rounds, 14 spaces, 64 in all; names up to 23 characters add
		// nothing.
		for(i=0;i<view_length-((label_length/2)-2);i++) {
			label_value+=" ";
			label_value+=" ";
		} // for i

		// a given menu width overrides the padding computed above
		w = Session.getMenuWidth();
		// A positive width replaces that padding with one space per step of 5 from 14 up to w.
		// w=64 gives 10 spaces, and any w up to 14 gives an empty label.
		if (w>0) {
			label_value="";
			for(i=14;i<w;i+=5) {
				label_value+=" ";
			} // for i
		}

		removeAll();
		setLayout(new BorderLayout());

		title = new Panel();
		title.setLayout(new FlowLayout(FlowLayout.LEFT));
		title.add(label=new Label(label_value));
		label.setFont(new Font(Session.getFont(), Font.BOLD, 18));

		add(BorderLayout.NORTH, title);

 		validate();
	}

	public void run(int type) {
		int textheight;
		Label l;
		String message, line;
		GridBagLayout panelLayout;

		MainMenu.removeCommandButtons();

		if (type==notConnected) {
			textheight=12;
			removeAll();
			setLayout(new BorderLayout());

			Panel title = new Panel();
			title.setLayout(new FlowLayout(FlowLayout.LEFT));
			title.setBackground(Layout.ColorMenuTitleBackground);
			l = new Label(Session.getString("emptyPanel.title"));
			l.setFont(new Font(Session.getFont(), Font.BOLD, 18));
			l.setForeground(Layout.ColorMenuTitleText);
			l.setForeground(Color.black);
			title.add(l);
			add(BorderLayout.NORTH, title);

			Panel panel = new Panel();
			panelLayout = new GridBagLayout();
			panel.setLayout(panelLayout);
			add(BorderLayout.CENTER, new ScrollDecorator(panel));

			GridBagConstraints textConstraints = new GridBagConstraints();
			textConstraints.fill=GridBagConstraints.HORIZONTAL;
			// A bottom inset of -0.6*12, truncated to -7, pulls successive message lines closer
			// together than their label height.
			textConstraints.insets= new Insets(1,5,(new Double(-0.6*textheight)).intValue(),5);
			textConstraints.gridwidth=GridBagConstraints.REMAINDER;

			// The key read first yields a second key, and the text for that key is the message.
			message=Session.getString(Session.getString("emptyPanel.notConnected"));
			// The first call passes true and each later call passes false, until null comes back;
			// each line becomes its own full-width label.
			line=Util.StringGetLine(true, message);
			while (line!=null) {
				l = new Label(line);
				l.setFont(new Font(Session.getFont(), Font.PLAIN, textheight));
				l.setForeground(Layout.ColorMenuText);
				panelLayout.setConstraints(l, textConstraints);
				panel.add(l);
				line=Util.StringGetLine(false, message);
			}

			ShopDialog.setStatus(Session.getString("commandStatus.notConnected"));
		}
		if (type==noImageGet) {
			textheight=12;
			removeAll();
			setLayout(new BorderLayout());

			Panel title = new Panel();
			title.setLayout(new FlowLayout(FlowLayout.LEFT));
			title.setBackground(Layout.ColorMenuTitleBackground);
			l = new Label(Session.getString("emptyPanel.title"));
			l.setFont(new Font(Session.getFont(), Font.BOLD, 18));
			l.setForeground(Layout.ColorMenuTitleText);
			title.add(l);
			add(BorderLayout.NORTH, title);

			Panel panel = new Panel();
			panelLayout = new GridBagLayout();
			panel.setLayout(panelLayout);
			add(BorderLayout.CENTER, new ScrollDecorator(panel));

			GridBagConstraints textConstraints = new GridBagConstraints();
			textConstraints.fill=GridBagConstraints.HORIZONTAL;
			textConstraints.insets= new Insets(1,5,(new Double(-0.6*textheight)).intValue(),5);
			textConstraints.gridwidth=GridBagConstraints.REMAINDER;

			message=Session.getString(Session.getString("emptyPanel.noImageGet"));
			line=Util.StringGetLine(true, message);
			while (line!=null) {
				l = new Label(line);
				l.setFont(new Font(Session.getFont(), Font.PLAIN, textheight));
				l.setForeground(Layout.ColorMenuText);
				panelLayout.setConstraints(l, textConstraints);
				panel.add(l);
				line=Util.StringGetLine(false, message);
			}

			ShopDialog.setStatus(Session.getString("commandStatus.noImageGet"));
		}
		validate();
		repaint();
	}
}
