/*
 * Runs one GeoShop example server for the whole class and drives its Client port over HTTP calls,
 * plus the /image GET pages, checking sessions, preferences, maps, queries, events and uploads.
 * start builds the fixture before the server starts: a one-polygon parcel index, a SQLite database
 * with a parcel and a gs_file table, a query definition over that table, and the shop user's right
 * to run it. All tests share that server and the shop account, so a test that changes the password
 * sets it back before it ends. call wraps the arguments in a Vector and sends them with a request
 * id and a session id; connect uses session 0 and request 0 and reads the new session id from the
 * answer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;
import ch.tormelia.appserver.GeoIndexWriter;
import ch.tormelia.geoshop.server.IServerEvent;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GeoShopServer module's Client port, with the GeoMap and ICS modules, on the example shop
 * (user shop, product plan, model demo, view display), a parcel index of layer "parcels" and a
 * SQLite database for the queries.
 */
class GeoShopClientIT {
    /**
     * Static because the server below is static; JUnit creates it once for the class, and every
     * test shares it.
     */
    @TempDir
    static Path dir;
    static ExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ExampleServer(dir.resolve("shop"));
        // One red polygon, the square 100..200 on both axes closed back on its first point, object
        // 1 with link /parcel?id=1, on layer parcels of model demo in data file demo; the
        // selection, pixel and click checks below all aim at its centre 150/150.
        new GeoIndexWriter()
            .polygon(1, 0xff0000, "parcel", "/parcel?id=1", 100, 100, 200, 100, 200, 200, 100, 200, 100, 100)
            .write(server.root.resolve("data"), "parcels", "demo", "demo");
        String db = "jdbc:sqlite:" + dir.resolve("shop.db");
        try (Connection c = DriverManager.getConnection(db)) {
            // The single parcel row lies at that centre with objid 1, so the query tests expect
            // [150.0, 150.0, 1].
            c.createStatement().executeUpdate("create table parcel (name TEXT, x DOUBLE, y DOUBLE, objid LONG)");
            c.createStatement().executeUpdate("insert into parcel values ('Nord', 150, 150, 1)");
            // Both file rows have parcel in their keywords but belong to different models, which
            // lets the file search show that only one of them comes back.
            c.createStatement().executeUpdate("create table gs_file (category TEXT, subcategory TEXT, keywords TEXT, modelname TEXT, filename TEXT)");
            c.createStatement().executeUpdate("insert into gs_file values ('plans', 'town', 'parcel north', 'demo', 'demo.itf')");
            c.createStatement().executeUpdate("insert into gs_file values ('plans', 'town', 'parcel south', 'other', 'x.itf')");
        }
        // Written before start so the server finds the parcels query when it loads; its table
        // entry must match the table created above.
        Files.createDirectories(server.root.resolve("data/query"));
        Files.writeString(server.root.resolve("data/query/parcels.qry"),
            "{\n\"name\" \"parcels\"\n\"table\" \"parcel\"\n\"zoomarea\" 100.0D\n}\n");
        // shop may run it
        Path shop = server.root.resolve("user/users/shop.usr");
        // The replace only has an effect if shop.usr holds the empty list exactly as queries,
        // bracket and newline; otherwise the user keeps no queries and the query calls fail with
        // 1001.
        Files.writeString(shop, Files.readString(shop).replace("queries [\n]", "queries [\n\"parcels\"\n]"));
        // JDBC_SOURCE points the server at the SQLite file filled above, and it must be added
        // before start to reach the server.
        server.options.add("JDBC_SOURCE=" + db);
        server.start();
        server.awaitStarted();
        // The log is passed as the failure message so that a failed start shows its cause.
        assertTrue(server.log().contains("GeoShop (module=GeoShopServer)"), server.log());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Shortcut for the class's own server.
     */
    private static Vector call(int session, int reqid, Object... args) throws HTTPCallException {
        return call(server, session, reqid, args);
    }

    private static Vector call(ExampleServer on, int session, int reqid, Object... args) throws HTTPCallException {
        Vector arguments = new Vector();
        for (Object a : args) arguments.add(a);
        // The arguments go in order as one Vector to port Client of service GeoShop; reqid chooses
        // the request and session 0 means no session yet.
        return new HTTPCallClient(on.url(), "GeoShop", "Client", reqid, session).execute(arguments);
    }

    private static int connect(String user, String password) throws HTTPCallException {
        // The session id is the first element of the answer; wrong credentials throw
        // HTTPCallException instead of answering.
        return (Integer) call(0, 0, user, password).get(0);
    }

    /**
     * Covers 0..400 on both axes, so the whole parcel square lies inside; map, link and query
     * calls all reuse it.
     */
    private static IServerSelection selection() {
        IServerSelection sel = new IServerSelection();
        sel.setRange(0, 0, 400, 400);
        Vector layers = new Vector();
        layers.add("parcels");
        sel.setParams(layers);
        sel.setView("display");
        return sel;
    }

    @Test
    void connectDisconnectAndChangePassword() throws Exception {
        // Error 1000 for a wrong password, and 1002 for request 12 sent without a session.
        assertEquals(1000, assertThrows(HTTPCallException.class, () -> connect("shop", "wrong")).getErrorCode());
        assertEquals(1002, assertThrows(HTTPCallException.class, () -> call(0, 12, "x")).getErrorCode());

        // By index the connect answer holds the session id, the preferences, the products, the
        // query tables, the query names, the privileges, the views and a further table that has
        // one entry for this user.
        Vector answer = call(0, 0, "shop", "shop");
        int session = (Integer) answer.get(0);
        assertEquals("display", ((Hashtable) answer.get(1)).get("display.view"));
        assertEquals("plan", ((IServerProduct) ((Vector) answer.get(2)).get(0)).getName());
        assertEquals("parcels", ((Hashtable) ((Vector) answer.get(3)).get(0)).get("name"));
        assertEquals("[parcels]", answer.get(4).toString());
        assertTrue(((Vector) answer.get(5)).contains("client"));
        assertEquals("display", ((Hashtable) ((Vector) answer.get(6)).get(0)).get("name"));
        assertTrue(((Hashtable) answer.get(7)).size() == 1, answer.get(7).toString());

        // A copy is sent so the answer's table stays as it was; passing it with request 1 closes
        // the session and writes the preferences into shop.usr.
        Hashtable preferences = new Hashtable((Hashtable) answer.get(1));
        preferences.put("map.color", "blue");
        call(session, 1, preferences);
        assertTrue(Files.readString(server.root.resolve("user/users/shop.usr")).contains("\"map.color\" \"blue\""));

        session = connect("shop", "shop");
        // Request 12 sets the password to secret, after which only that password connects; it is
        // set back to shop at the end because the other tests log in as shop/shop on the same
        // server.
        call(session, 12, "secret");
        call(session, 1);
        session = connect("shop", "secret");
        assertEquals(1000, assertThrows(HTTPCallException.class, () -> connect("shop", "shop")).getErrorCode());
        call(session, 12, "shop");
        call(session, 1);
    }

    @Test
    void onlyAMultiSessionUserHasTwoSessionsAtOnce() throws Exception {
        // single has only the client privilege and twice also multi; a second connect of single is
        // refused with 1000 while its first session is open.
        Files.writeString(server.root.resolve("user/users/single.usr"),
            "USER{\nname \"single\"\npassword \"pw\"\nprivileges [\n\"client\"\n]\npreferences {\n}\n}\n");
        Files.writeString(server.root.resolve("user/users/twice.usr"),
            "USER{\nname \"twice\"\npassword \"pw\"\nprivileges [\n\"client\"\n\"multi\"\n]\npreferences {\n}\n}\n");
        int session = connect("single", "pw");
        assertEquals(1000, assertThrows(HTTPCallException.class, () -> connect("single", "pw")).getErrorCode());
        call(session, 1);
        // Connects single again and closes that session at once, showing the refusal ends once the
        // first session is closed.
        call(connect("single", "pw"), 1);
        connect("twice", "pw");
        connect("twice", "pw");
    }

    @Test
    void mapCallsGoToTheGeoMapModule() throws Exception {
        int session = connect("shop", "shop");
        // Request 8 renders the selection at 200 by 200 pixels; the answer holds a flag at index 1
        // and the image bytes at index 2.
        Vector image = call(session, 8, selection(), 200, 200);
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream((byte[]) image.get(2)));
        assertEquals(200, picture.getWidth());
        // 400 map units on 200 pixels gives two units per pixel: column 75 is map x 150, and row
        // 125 is map y 150 when rows count down from the top edge 400, so the pixel lies inside
        // the red square; the alpha byte is masked off.
        assertEquals(0xff0000, picture.getRGB(75, 125) & 0xffffff);
        assertEquals(Boolean.TRUE, image.get(1));

        // Request 11 asks for the link of class parcel at map point 150/150, and request 17 for
        // the object found there as a table.
        assertEquals("/parcel?id=1", call(session, 11, selection(), 150.0, 150.0, "parcel").get(0));
        Hashtable link = (Hashtable) call(session, 17, selection(), 150.0, 150.0).get(0);
        assertEquals(1L, link.get("id"));

        String order = "ORDER{\nname1 \"Muster\"\nemail \"client@example.test\"\nproduct PRODUCT{\nname \"plan\"\n"
            + "minX 0.0D\nminY 0.0D\nmaxX 10.0D\nmaxY 10.0D\nmodels [\n]\nparams {\n}\nprice_function \"price\"\n}\n}\n";
        // Parsed from its serial text so it arrives as the IServerOrder type the client sends; its
        // product covers 0..10 on both axes with price function price.
        IServerOrder o = (IServerOrder) new SerialInputStream(new ByteArrayInputStream(order.getBytes())).read();
        // Request 10 answers a Vector of amount and currency.
        Vector price = (Vector) call(session, 10, o).get(0);
        assertEquals(100.0, price.get(0));
        assertEquals("SFr", price.get(1));
        call(session, 1);
    }

    @Test
    void queriesReadTheDatabase() throws Exception {
        int session = connect("shop", "shop");
        Hashtable params = new Hashtable();
        params.put("name", "Nord");
        // Request 9 runs the named query; the matching row comes back as x, y and objid.
        assertEquals("[150.0, 150.0, 1]", call(session, 9, "parcels", params).get(0).toString());
        // with no criteria all rows
        params.put("name", "");
        assertEquals("[150.0, 150.0, 1]", call(session, 9, "parcels", params).get(0).toString());
        // only the user's queries
        assertEquals(1001, assertThrows(HTTPCallException.class, () -> call(session, 9, "secret", params)).getErrorCode());
        // Request 15 searches category plans, any subcategory and keyword parcel; both gs_file
        // rows match the keyword, but only the row of model demo is returned.
        Vector files = (Vector) call(session, 15, "plans", "", "parcel").get(0);
        assertEquals(1, files.size());
        assertEquals("demo.itf", ((Hashtable) files.get(0)).get("filename"));
        call(session, 1);
    }

    @Test
    void eventsAndUploads() throws Exception {
        int session = connect("shop", "shop");
        // Request 14 lists the events of model demo; the two nulls leave the other two criteria
        // open.
        Vector events = call(session, 14, "demo", null, null);
        assertEquals("demo.itf", ((IServerEvent) events.get(0)).getData().get("file"));
        // With a Long one minute ahead of now as the second argument the list is empty.
        assertEquals(0, call(session, 14, "demo", Long.valueOf(System.currentTimeMillis() + 60000), null).size());
        // a model that is not there has no events
        assertEquals(0, call(session, 14, "none", null, null).size());

        // Request 18 stores the bytes under the user's folder in data/upload, with the name given.
        call(session, 18, "notes.txt", "a note".getBytes());
        assertEquals("a note", Files.readString(server.root.resolve("data/upload/shop/notes.txt")));
        call(session, 1);
    }

    @Test
    void imageAndLinkPagesAnswerGetRequests() throws Exception {
        // The GET page authenticates by user and password in the query string instead of a
        // session.
        byte[] answer = server.get("/image?reqid=image1&user=shop&password=shop&p1=0/0&p2=400/400&res=200x200&view=display&layers=parcels&image_format=png");
        // ISO-8859-1 maps each byte to one char, so an offset found in the string is also the byte
        // offset in answer.
        String head = new String(answer, StandardCharsets.ISO_8859_1);
        assertTrue(head.startsWith("HTTP/1.0 200"), head);
        // The body starts four bytes after the start of the CRLF CRLF that ends the HTTP headers.
        int body = head.indexOf("\r\n\r\n") + 4;
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(answer, body, answer.length - body));
        assertEquals(200, picture.getWidth());

        // link1 answers an HTML frameset whose frame points at the parcel's link without its
        // leading slash.
        String links = new String(server.get("/image?reqid=link1&user=shop&password=shop&p1=0/0&p2=400/400&p=150/150&oclass=parcel&view=display&layers=parcels"), StandardCharsets.UTF_8);
        assertTrue(links.contains("<frame src=\"parcel?id=1\">"), links);

        String refused = new String(server.get("/image?reqid=image1&user=shop&password=wrong&p1=0/0&p2=400/400&res=200x200"), StandardCharsets.UTF_8);
        assertTrue(refused.contains("invalid user / password"), refused);
        // a failing request tells its parameters, but not the password
        String failed = new String(server.get("/image?reqid=image1&user=shop&password=shop&p1=0/0&p2=400/400&res=200x200&jpg_quality=x"), StandardCharsets.UTF_8);
        assertTrue(failed.contains("user=shop") && !failed.contains("password"), failed);
    }

    @Test
    void image2AnswersBySessionAsByPassword() throws Exception {
        // image2 picks the map area by the parcels query with name=Nord instead of by corner
        // points.
        String query = "/image?reqid=image2&query=parcels&name=Nord&res=200x200&view=display&layers=parcels&image_format=png";
        String byPassword = new String(server.get(query + "&user=shop&password=shop"), StandardCharsets.ISO_8859_1);
        assertTrue(byPassword.startsWith("HTTP/1.0 200"), byPassword);
        int session = connect("shop", "shop");
        String bySession = new String(server.get(query + "&sessionid=" + session), StandardCharsets.ISO_8859_1);
        call(session, 1);
        // Both answers are compared from the header separator on; Math.max stops a session answer
        // that has no separator from throwing, so it fails the assertion with its text instead.
        assertEquals(byPassword.substring(byPassword.indexOf("\r\n\r\n")), bySession.substring(Math.max(0, bySession.indexOf("\r\n\r\n"))));
        // only the user's queries
        String refused = new String(server.get(query + "&user=Administrator&password=admin"), StandardCharsets.ISO_8859_1);
        // Administrator does not have the parcels query, which start gave only to shop.
        assertTrue(refused.contains("insufficient privilege"), refused);
    }

    @Test
    void openSessionsSurviveARestart() throws Exception {
        // A second server in its own folder, so stopping it leaves the shared one running.
        ExampleServer shop = new ExampleServer(dir.resolve("restart"));
        try {
            shop.start();
            shop.awaitStarted();
            int session = (Integer) call(shop, 0, 0, "shop", "shop").get(0);
            // TERMINATE on the server's standard input shuts it down; the flush makes the line
            // arrive, and waitFor ensures sessions.dat is written before it is checked.
            shop.process.getOutputStream().write("TERMINATE\n".getBytes());
            shop.process.getOutputStream().flush();
            shop.process.waitFor();
            assertTrue(Files.exists(shop.root.resolve("data/temp/sessions.dat")));

            shop.start();
            shop.awaitStarted();
            // The session id from before the restart is still accepted, so the sessions were
            // restored from sessions.dat.
            call(shop, session, 18, "after.txt", "restarted".getBytes());
            assertEquals("restarted", Files.readString(shop.root.resolve("data/upload/shop/after.txt")));
        } finally {
            shop.stop();
        }
    }
}
