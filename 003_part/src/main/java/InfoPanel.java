/*
 * Shows the feature objects found at a map point and the name/value details of the one selected.
 * getInfo asks Session for the links at a point, drops duplicate entries, and lets display list
 * them in panelObjects; it then selects the first row, and select fills panelValues from that
 * link's query or opens the link in a browser window. A highlight checkbox asks the map canvas to
 * redraw with the selected object's id, and highlightObjectLastID tracks whether a highlight needs
 * clearing. display enables infoButton, so init must run before reset, getInfo or any selection;
 * reset rebuilds everything whenever the session view changes.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * InfoPanel
 * <P> this panel is used to select feature class objects for displaying more info
 */
public class InfoPanel extends Panel implements Initiable {

  private Panel title;
  private Panel panel;
  private Panel panelObjects;
  private Panel panelValues;
  private GridBagLayout panelLayout;
  /**
   * Shared by every add. Methods set gridwidth, fill and insets just before adding, and
   * GridBagLayout stores its own copy at add time, so later changes leave placed components alone.
   */
  private GridBagConstraints constraints;
  private Button infoButton;
  /**
   * Hashtables from Session.getLinks with class, link and optional id keys. Null means no lookup
   * yet or a failed one; an empty vector means nothing was found.
   */
  private Vector linksVector = null;
  /**
   * Holds only the entries that pass isListed, so a row number can differ from the index in
   * linksVector. It is null whenever no list is shown.
   */
  private List linksList = null;
  private double linksX;
  private double linksY;
  private Checkbox browserDisplayCheckbox = null;
  private boolean browserDisplay = false;
  private Checkbox highlightObjectCheckbox = null;
  private boolean highlightObject = false;
  private Long highlightObjectID = null;
  /**
   * Id last sent to the map, so clearing the highlight triggers a single redraw.
   */
  private Long highlightObjectLastID = null;
  /**
   * Starts empty, so the first reset whose session view differs from it becomes a complete reset.
   */
  private String lastView = "";

  /**
   * InfoPanel Constructor
   */
  public InfoPanel() {

    setLayout(new BorderLayout());

    title = new Panel(new FlowLayout(FlowLayout.LEFT));
    title.setBackground(Layout.ColorMenuTitleBackground);
    Label l = new Label(Session.getString("infoPanel.title"));
    l.setFont(new Font(Session.getFont(), Font.BOLD, 18));
    l.setForeground(Layout.ColorMenuTitleText);
    title.add(l);
    add(BorderLayout.NORTH, title);

    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.NONE;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.insets = new Insets(1, 5, 1, 5);

    panel = new Panel();
    panelLayout = new GridBagLayout();
    panel.setLayout(panelLayout);
    add(BorderLayout.CENTER, new ScrollDecorator(panel));

    panelObjects = new Panel();
    panelLayout = new GridBagLayout();
    panelObjects.setLayout(panelLayout);
    panel.add(panelObjects, constraints);

    panelValues = new Panel();
    panelLayout = new GridBagLayout();
    panelValues.setLayout(panelLayout);
    panel.add(panelValues, constraints);
  }

  /**
   * The info button clears the panel and calls MainDialog.geoPanel.setInfo(). The browser checkbox
   * reruns select so the choice applies at once, and the highlight checkbox stores its state and
   * redraws the map. Returning true marks the event handled.
   */
  public boolean action(Event e, Object o) {
    if (e.target == infoButton) {
      reset(true);
      MainDialog.geoPanel.setInfo();
      return true;
    }

    if (e.target == browserDisplayCheckbox) {
      select();
      return true;
    }

    if (e.target == highlightObjectCheckbox) {
      highlightObject = highlightObjectCheckbox.getState();
      displayHighlightObject();
      return true;
    }
    return false;
  }

  private void display() {

    panelObjects.removeAll();
    panelValues.removeAll();
    validate();
    repaint();

    linksList = null;

    Label l;

    // Four outcomes: no info in the session, no lookup yet, links found, or an empty result.
    if (!Session.hasInfo()) {
      infoButton.setEnabled(false);
      l = new Label(Session.getString("infoPanel.noObjectsavaiable"));
      l.setForeground(Layout.ColorMenuText);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      panelObjects.add(l, constraints);
    } else {
      infoButton.setEnabled(true);
      if (linksVector == null) {
        l = new Label(Session.getString("infoPanel.noselectedObjects"));
        l.setForeground(Layout.ColorMenuText);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panelObjects.add(l, constraints);
        // A missing selection while disconnected also switches the menu to its not-connected
        // state.
        if (!Session.isConnected()) {
          MainMenu.setNotConnected();
        }
      } else if (!linksVector.isEmpty()) {
        String m;
        String object;
        Long id;
        boolean hasids = false;
        m = Session.getString("infoPanel.foundObjects") + " " + Util.realToStringbyMeasureAccuracy(linksX) + "/"
            + Util.realToStringbyMeasureAccuracy(linksY);
        l = new Label(m);
        l.setForeground(Layout.ColorMenuText);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panelObjects.add(l, constraints);
        // The row count is sized for all entries, though only listed ones are added.
        linksList = new List(linksVector.size(), false);
        linksList.clear();
        Enumeration enumeration = linksVector.elements();
        while (enumeration.hasMoreElements()) {
          Hashtable h = (Hashtable) enumeration.nextElement();
          object = (String) h.get("class");
          id = null;
          // A non-Long id is caught and treated as no id, so the entry still appears.
          try {
            id = (Long) h.get("id");
          }
          catch (Exception e) {
          }
          if (isListed(h)) {
            linksList.add(object);
          }
          if (id != null) {
            hasids = true;
          }
        }
        // Only the list stretches; fill goes back to NONE so later rows keep their natural size.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panelObjects.add(linksList, constraints);
        constraints.fill = GridBagConstraints.NONE;

        l = new Label(Session.getString("infoPanel.selectObjectforValues"));
        l.setForeground(Layout.ColorMenuText);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panelObjects.add(l, constraints);

        browserDisplayCheckbox = new Checkbox(Session.getString("infoPanel.displayBrowser"));
        browserDisplayCheckbox.setForeground(Layout.ColorMenuText);
        // Each rebuild resets the browser choice to the layout default. The checkbox is added only
        // in browser mode when the layout lets the user choose.
        browserDisplay = Layout.infopanelbrowserdefault;
        browserDisplayCheckbox.setState(browserDisplay);
        if (Session.browserMode) {
          if (Layout.infopanelbrowserselect) {
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            panelObjects.add(browserDisplayCheckbox, constraints);
          }
        }

        // Highlighting is offered only when at least one entry carries an id.
        if (hasids) {
          highlightObjectCheckbox = new Checkbox(Session.getString("infoPanel.highlightObject"));
          highlightObjectCheckbox.setForeground(Layout.ColorMenuText);
          highlightObjectCheckbox.setState(highlightObject);
          constraints.gridwidth = GridBagConstraints.REMAINDER;
          panelObjects.add(highlightObjectCheckbox, constraints);
        }
      } else {
        l = new Label(Session.getString("infoPanel.nofoundObjects"));
        l.setForeground(Layout.ColorMenuText);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panelObjects.add(l, constraints);
      }
    }
    validate();
    getParent().validate();
    repaint();
  }

  /**
   * displayHighlightObject
   */
  private void displayHighlightObject() {

    // Checkbox on and a selected id means the map redraws at the current session extent with that
    // single id. Otherwise an earlier highlight is cleared by one redraw with null ids, and later
    // calls do nothing.
    if (highlightObjectCheckbox != null && highlightObjectCheckbox.getState() && highlightObjectID != null) {
      Vector ids = new Vector(1);
      ids.addElement(highlightObjectID);
      GeoPanel.geoCanvas.view(Session.getMinX(), Session.getMinY(), Session.getMaxX(), Session.getMaxY(), ids,
          Layout.GeoViewAnimate);
      highlightObjectLastID = highlightObjectID;
    } else {
      if (highlightObjectLastID != null) {
        GeoPanel.geoCanvas.view(Session.getMinX(), Session.getMinY(), Session.getMaxX(), Session.getMaxY(), null,
            Layout.GeoViewAnimate);
        highlightObjectLastID = null;
      }
    }
  }

  /**
   * Select feature class objects
   * 
   * @param x
   *          the X component of the GeoPoint
   * @param y
   *          the Y component of the GeoPoint
   */
  public void getInfo(double x, double y, String oclass) {
    try {
      // message also nulls linksVector, so a failure before new links arrive ends in the
      // no-selection state.
      message(Session.getString("commandStatus.searchInfo"));
      ShopDialog.setStatus((Session.getString("commandStatus.searchInfo")));
      linksX = x;
      linksY = y;
      linksVector = Session.getLinks(x, y, oclass);

      // Doppelte Links auf identische Klassen ausfiltern!
      boolean eliminated = true;
      // Removes entries whose class and link both equal those of an earlier entry. Each pass drops
      // at most one and starts over, and the loop ends on a pass with no match. A/x, B/y, A/x, A/x
      // removes index 2 twice and leaves A/x, B/y.
      while (eliminated) {
        eliminated = false;
        for (int i = 0; i < linksVector.size(); i++) {
          Hashtable h1 = (Hashtable) linksVector.elementAt(i);
          String class1 = (String) h1.get("class");
          String link1 = (String) h1.get("link");
          for (int j = i + 1; j < linksVector.size(); j++) {
            Hashtable h2 = (Hashtable) linksVector.elementAt(j);
            String class2 = (String) h2.get("class");
            String link2 = (String) h2.get("link");

            if (class1.compareTo(class2) == 0 && (link1.compareTo(link2) == 0)) {
              eliminated = true;
              linksVector.removeElementAt(j);
            }
            if (eliminated) {
              break;
            }
          }
          if (eliminated) {
            break;
          }
        }
      }

      display();

      // Preselects the first row and shows its details, so one click on the map is enough.
      if ((linksVector != null) && (linksList != null)) {
        linksList.select(0);
        select();

      }
      ShopDialog.setStatus(Session.getString("commandStatus.getInfo"));
    }
    catch (Exception e) {
      // Any exception, such as a null result from getLinks or a null class or link, ends in the
      // no-selection display.
      linksVector = null;
      display();
    }
  }

  /**
   * Open the first info link found at the given position
   * 
   * @param x
   *          the X component of the GeoPoint
   * @param y
   *          the Y component of the GeoPoint
   */
  public void getInfoFirstLink(double x, double y, String oclass) {
    try {
      ShopDialog.setStatus((Session.getString("commandStatus.searchInfo")));
      // Null means no result, checked against the connection; a blank link means no info.
      // Otherwise the prepared link opens in the window named info. Exceptions are swallowed,
      // leaving the searchInfo status in place.
      String link = Session.getFirstLink(x, y, oclass);
      if (link == null) {
        if (!Session.isConnected()) {
          MainMenu.setNotConnected();
        }
      } else {
        if (link.trim().equals("")) {
          ShopDialog.setStatus(Session.getString("commandStatus.noInfo"));
        } else {
          link = prepareLinkBase(link);
          Session.thisApplet.getAppletContext().showDocument(new URL(link), "info");
          ShopDialog.setStatus(Session.getString("commandStatus.getInfo"));
        }
      }
    }
    catch (Exception e) {
    }
  }

  public boolean handleEvent(Event e) {
    switch (e.id) {
    // Every list-select event is consumed, but only one from linksList runs select.
    case Event.LIST_SELECT:
      if (e.target == linksList) {
        select();
      }
      return true;
    default:
      return super.handleEvent(e);
    }
  }

  public void init() {
    MainMenu.removeCommandButtons();

    // init may run more than once; removing the old button keeps a single button in the title.
    if (infoButton != null) {
      title.remove(infoButton);
    }
    infoButton = new Button(Session.getString("infoPanel.infoButton"));
    infoButton.setBackground(Layout.ColorMenuButtonBackground);
    infoButton.setEnabled(false);
    title.add(infoButton);
    // Even with false, a changed view makes this a complete reset.
    reset(false);
  }

  /**
   * print message
   * 
   * @param message
   *          the message to print
   */
  private void message(String message) {
    // Nulls linksVector, clears both subpanels and shows one label. gridwidth is left at 1, and
    // display sets it again before each add.
    linksVector = null;
    panelObjects.removeAll();
    panelValues.removeAll();
    validate();
    repaint();
    getParent().repaint();
    getParent().validate();
    Label l = new Label(message);
    l.setForeground(Layout.ColorMenuText);
    constraints.gridwidth = 1;
    panelObjects.add(l, constraints);
    validate();
    repaint();
  }

  /**
   * prepare link for open url, append server-addr, replace Special vales...
   * 
   * @param link
   *          the link with relative uri...
   */
  private String prepareLinkBase(String link) {
    if (link == null) {
      return (link);
    }
    if (link.trim().equals("")) { return link; }

    // prepend server path if relative uri is given !!!
    if (link.startsWith("/")) {
      link = Session.getParam("server") + link;
    }

    // prepend http if nessessary
    if (!link.startsWith("http://") && !link.startsWith("https://")) {
      link = "http://" + link;
    }

    // replace user and password
    link = Util.StringReplace(link, "%25user%25", Session.userName);
    // the password goes into an encrypted link only
    link = Util.StringReplace(link, "%25password%25", link.startsWith("https://") ? Session.userPassword : "");

    return (link);
  }

  /**
   * prepare link for display, remove non-preferred objects (only in multi object selection...)
   * 
   * @param link
   *          the link...
   */
  private String prepareLinkDisplay(String link, boolean browser) {
    if (link == null) {
      return (link);
    }
    if (link.trim().equals("")) {
      return (link);
    }
    // Links with no query come back unchanged. Otherwise each name=value pair is rebuilt: names
    // starting with - keep the name without the dash for the browser and are dropped for the
    // panel. p?a=1&-b=2 gives p?a=1&b=2 for the browser and p?a=1 otherwise; a pair with no value
    // is written as name=.
    if (link.indexOf("?") < 0) {
      return (link);
    }

    // split link into single entries
    String base = link.substring(0, link.indexOf("?") + 1);
    String values = link.substring(link.indexOf("?") + 1);
    String values_new = "";
    Vector pairs = Util.StringParseValues(values, "&");
    for (Enumeration e1 = pairs.elements(); e1.hasMoreElements();) {
      String entry = (String) e1.nextElement();
      String name = null;
      String value = null;

      // split parameter pair into name/value
      Vector pair = Util.StringParseValues(entry, "=");
      Enumeration e2 = pair.elements();

      if (e2.hasMoreElements()) {
        name = (String) e2.nextElement();
      }
      if (e2.hasMoreElements()) {
        value = (String) e2.nextElement();
      }

      if (name != null) {
        // value is optional ...
        if (value == null) {
          value = "";
        }

        // remove "-" and don't display if not browser mode
        if (name.length() > 0) {
          if (name.substring(0, 1).compareTo("-") == 0) {
            if (browser) {
              name = name.substring(1);
            } else {
              continue;
            }
          }
        }
        if (values_new.length() > 0) {
          values_new += "&";
        }
        values_new += name + "=" + value;
      }
    }
    link = base + values_new;
    return (link);
  }

  /**
   * Reset InfoPanel
   * 
   * @param resetcomplete
   *          true if complete reset including display is necessary
   */
  public void reset(boolean resetcomplete) {
    if (lastView.compareTo(Session.getView()) != 0) {
      // a changed view always forces a complete reset
      lastView = Session.getView();
      resetcomplete = true;
    }

    // A complete reset drops the links, rebuilds the list area and clears any map highlight.
    if (resetcomplete) {
      linksVector = null;
      display();
      highlightObjectID = null;
      displayHighlightObject();
    }
  }

  /**
   * An entry with a class and a link stands in the list of objects.
   */
  private static boolean isListed(Hashtable h) {
    // Both class and link must be non-blank; a missing key throws.
    return (!((String) h.get("class")).trim().equals("")) && (!((String) h.get("link")).trim().equals(""));
  }

  /**
   * Browse feature class objects
   */
  private void select() {
    panelValues.removeAll();
    validate();
    repaint();
    highlightObjectID = null;
    try {
      // With no list or no selected row, only the highlight is cleared.
      if (linksList == null) {
        displayHighlightObject();
        return;
      }
      int i = linksList.getSelectedIndex();
      if (i < 0) {
        displayHighlightObject();
        return;
      }
      // the list holds the entries with a class and a link only
      Hashtable h = null;
      // Counts down the selected row over listed entries only, stopping when the count passes
      // zero. Row 1 over listed, unlisted, listed stops at k=2, so h is the third entry.
      for (int k = 0; i >= 0; k++) {
        h = (Hashtable) linksVector.elementAt(k);
        if (isListed(h)) {
          i--;
        }
      }
      String object = (String) h.get("class");
      String link = (String) h.get("link");
      Long id = null;
      try {
        id = (Long) h.get("id");
      }
      catch (Exception e) {
      }

      link = prepareLinkBase(link);

      // Entscheiden, ob Objekt in Detailview mit Browser angezeigt werden soll!
      browserDisplay = false;
      // Reads the checkbox when it exists and is visible, otherwise the layout default.
      if (browserDisplayCheckbox != null && browserDisplayCheckbox.isVisible()) {
        browserDisplay = browserDisplayCheckbox.getState();
      } else {
        browserDisplay = Layout.infopanelbrowserdefault;
      }
      // In browser mode with that option on, the link opens in the info window and panelValues
      // stays empty.
      if ((browserDisplay) && (Session.browserMode)) {
        link = prepareLinkDisplay(link, true);
        Session.thisApplet.getAppletContext().showDocument(new URL(link), "info");
      } else {
        link = prepareLinkDisplay(link, false);

        // split link into single entries
        String values = link.substring(link.indexOf("?") + 1);
        Vector pairs = Util.StringParseValues(values, "&");

        int textheight;

        textheight = 12;

        constraints.insets = new Insets(1, 5, 1, 5);
        Label l = new Label(Session.getString("infoPanel.Object"));
        l.setForeground(Layout.ColorMenuText);
        l.setFont(new Font(Session.getFont(), Font.BOLD, textheight));
        constraints.gridwidth = 1;
        panelValues.add(l, constraints);
        l = new Label(object);
        l.setForeground(Layout.ColorMenuText);
        l.setFont(new Font(Session.getFont(), Font.BOLD, textheight));
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panelValues.add(l, constraints);
        // The bottom inset of -7 (from -0.6*12) packs the following name/value rows closely, and
        // the normal inset is restored after the loop.
        constraints.insets = new Insets(1, 5, (new Double(-0.6 * textheight)).intValue(), 5);

        for (Enumeration e1 = pairs.elements(); e1.hasMoreElements();) {
          String entry = (String) e1.nextElement();
          String name = null;
          String value = null;

          // split parameter pair into name/value
          Vector pair = Util.StringParseValues(entry, "=");
          Enumeration e2 = pair.elements();

          if (e2.hasMoreElements()) {
            name = (String) e2.nextElement();
          }
          if (e2.hasMoreElements()) {
            value = (String) e2.nextElement();
          }

          if (name != null) {
            // value is optional ...
            if (value == null) {
              // A name with no value shows as -.
              value = "-";
            }
            name = Util.URLDecoder(name);
            value = Util.URLDecoder(value);

            l = new Label(name);
            l.setForeground(Layout.ColorMenuText);
            l.setFont(new Font(Session.getFont(), Font.BOLD, 12));
            constraints.gridwidth = 1;
            panelValues.add(l, constraints);
            l = new Label(value);
            l.setForeground(Layout.ColorMenuText);
            l.setFont(new Font(Session.getFont(), Font.PLAIN, 12));
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            panelValues.add(l, constraints);
          }
        }
        // An empty label adds a blank row after the values.
        l = new Label("");
        l.setForeground(Layout.ColorMenuText);
        l.setFont(new Font(Session.getFont(), Font.BOLD, 12));
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panelValues.add(l, constraints);

        constraints.insets = new Insets(1, 5, 1, 5);
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        validate();
        repaint();
        // Only the panel path updates the highlight; the browser path leaves it cleared without a
        // redraw.
        if (id == null) {
          highlightObjectID = null;
        } else {
          highlightObjectID = new Long(id.longValue());
        }
        displayHighlightObject();
      }
    }
    catch (Exception e) {
      // Failures are logged, and panelValues keeps whatever was added before the failure.
      Log.error("infoPanel.select(): " + e.toString());
    }
  }
}
