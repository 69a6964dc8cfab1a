/*
 * Drives the shop client end to end: a virtual X display and the example server are started once,
 * then the client is opened either through its main method in this JVM or as a separate jar. A
 * shared Robot clicks and reads screen pixels while the tests search the AWT component tree. The
 * tests run in their @Order sequence and depend on it: the close test runs first on its own, and
 * the click test reuses the frame that the map test leaves open. Every opening and click is
 * followed by a fixed sleep so the client can repaint.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shop client in this JVM on an Xvfb display (:97), against the example server with its own
 * map data: a green parcel (id 1, owner Muster) at 100..200 of the view's range 0..400.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopClientIT {
    @TempDir
    static Path dir;
    static ExampleServer server;
    static Robot robot;

    @BeforeAll
    static void start() throws Exception {
        // it ends with its last client: this JVM (AWT exits a JVM whose display goes away)
        new ProcessBuilder("Xvfb", ":97", "-screen", "0", "1024x768x24", "-terminate").start();
        // Gives the display time to come up before anything here connects to it, starting with the
        // Robot below.
        Thread.sleep(1500);
        // The server's root is a new directory under the per-class temporary directory.
        server = new ExampleServer(dir.resolve("client"));
        server.start();
        server.awaitStarted();
        robot = new Robot();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static Frame open(String password) throws Exception {
        // The frame count is taken before the call, so the window the call creates is the one at
        // that index and not a frame already open.
        int before = Frame.getFrames().length;
        // No -width or -height is passed, so Session falls back to the client's default size.
        GeoShopClientF.main(new String[] {"-server", server.url(), "-user", "shop", "-password", password});
        Thread.sleep(2000);
        return Frame.getFrames()[before];
    }

    /**
     * Collects matches depth first, a parent before its children, so get(0) is the first match in
     * that order; a matching Container is still searched.
     */
    static <T extends Component> java.util.List<T> find(Container c, Class<T> type) {
        java.util.List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    static String labels(Container c) {
        StringBuilder text = new StringBuilder();
        // Joins all label texts with '|' so that one contains check covers the whole window and a
        // failure message shows every label.
        for (Label l : find(c, Label.class)) text.append(l.getText()).append('|');
        return text.toString();
    }

    static void click(Component c, int x, int y) throws Exception {
        Point p = c.getLocationOnScreen();
        robot.mouseMove(p.x + x, p.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(2000);
    }

    /** The colour at a point of the map (the parcel's middle is at 187/312). */
    static int mapColour(int x, int y) {
        Point p = GeoPanel.geoCanvas.getLocationOnScreen();
        // The mask drops the alpha byte so the result compares with plain 0xRRGGBB constants.
        return robot.getPixelColor(p.x + x, p.y + y).getRGB() & 0xffffff;
    }

    @Test
    @Order(1)
    void aWrongPasswordShowsTheNotConnectedPanel() throws Exception {
        Frame frame = open("wrong");
        // A rejected login must show both the empty panel's message and the status line's text.
        assertTrue(labels(frame).contains("There is no connection to the shop."), labels(frame));
        assertTrue(labels(frame).contains("not connected"), labels(frame));
        frame.dispose();
    }

    @Test
    @Order(2)
    void theWindowShowsTheMap() throws Exception {
        Frame frame = open("shop");
        // 800 by 600 is what the default width and height must give, since no size was passed.
        assertEquals(800, frame.getWidth());
        assertEquals(600, frame.getHeight());
        assertEquals(0x00ff00, mapColour(187, 312));
        // Point 400/100 lies off the parcel and must be white, which shows the map is placed where
        // expected.
        assertEquals(0xffffff, mapColour(400, 100));
    }

    @Test
    @Order(3)
    void aClickListsTheObjectsAndHighlightsOne() throws Exception {
        // Relies on the map test having run just before and left its frame open as the newest
        // frame.
        Frame frame = Frame.getFrames()[Frame.getFrames().length - 1];
        click(GeoPanel.geoCanvas, 187, 312);
        List list = find(frame, List.class).get(0);
        assertEquals("parcel", list.getItem(0));
        assertTrue(labels(frame).contains("Muster"), labels(frame));
        // the information panel shows its content in full width, wider than its title
        InfoPanel info = find(frame, InfoPanel.class).get(0);
        ScrollDecorator scroll = find(info, ScrollDecorator.class).get(0);
        // The viewport must be at least as wide as the content's preferred width, so nothing is
        // cut off and no horizontal scrolling is needed.
        assertTrue(scroll.getViewportSize().width >= scroll.getComponent(0).getPreferredSize().width);
        // The 20-pixel margin shows the panel took the content's width and not just its title
        // label's width.
        assertTrue(info.getWidth() > find(info, Label.class).get(0).getWidth() + 20, "" + info.getWidth());
        // its information button can be clicked
        Button button = find(info, Button.class).get(0);
        assertTrue(button.isShowing() && button.isEnabled());

        Checkbox highlight = find(frame, Checkbox.class).get(0);
        // x = 5 hits the box at the checkbox's left edge, halfway down.
        click(highlight, 5, highlight.getHeight() / 2);
        assertTrue(highlight.getState());
        assertTrue(mapColour(187, 312) != 0x00ff00, Integer.toHexString(mapColour(187, 312)));
    }

    /** Sends the window of the client a close request, as a window manager does. */
    static final String CLOSE = String.join("\n",
        "from Xlib import display, X, protocol",
        "d = display.Display(':97')",
        "def find(w):",
        "    name = w.get_wm_name()",
        "    if name and name.startswith('GeoShop Client'): return w",
        "    for c in w.query_tree().children:",
        "        r = find(c)",
        "        if r: return r",
        "w = find(d.screen().root)",
        "data = (32, [d.intern_atom('WM_DELETE_WINDOW'), X.CurrentTime, 0, 0, 0])",
        "w.send_event(protocol.event.ClientMessage(window=w, client_type=d.intern_atom('WM_PROTOCOLS'), data=data))",
        "d.flush()");

    /** First, while this JVM has no window of its own. */
    @Test
    @Order(0)
    void closingTheWindowDisconnectsAndEnds() throws Exception {
        // client.jar is expected in the directory that holds the server's classpath entry.
        String lib = Path.of(System.getProperty("server.classpath")).getParent().toString();
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-jar", lib + "/client.jar", "-server", server.url(), "-user", "shop", "-password", "shop");
        // The separate client must draw on the same display that the close script searches.
        pb.environment().put("DISPLAY", ":97");
        Process client = pb.inheritIO().start();
        try {
            // Waiting for the login to appear in the server's log ensures the session is open
            // before the window is closed.
            server.awaitLog("session opened for user shop");
            Thread.sleep(2000);
            Process close = new ProcessBuilder("/usr/bin/python3", "-c", CLOSE).inheritIO().start();
            assertEquals(0, close.waitFor());
            assertTrue(client.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
            // The client must end with status 1 within thirty seconds, and the server's log must
            // then record that the session was closed.
            assertEquals(1, client.exitValue());
            server.awaitLog("session closed for user shop");
        } finally {
            // Kills the client if it is still running, so a hang does not outlive the test.
            client.destroyForcibly();
        }
    }
}
