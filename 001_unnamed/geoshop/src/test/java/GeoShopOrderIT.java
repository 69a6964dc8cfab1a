/*
 * Runs two example servers and a local SMTP server and drives orders of the product plan through
 * the Client and Order ports, checking mail confirmation, delivery, database rows, download zips,
 * FTP shipping, cancellation, remote data servers and direct product runs. start configures the
 * main server with SMTP, its own FTP server, a SQLite gs_order table and a data server far whose
 * data file lies outside the demo area. Each test begins with connect, which closes the shop
 * user's previous session and fetches a fresh plan, because session and plan are shared statics
 * and several tests change plan's params. Orders go either through request 6, whose result is
 * awaited by polling, or through request 16, which is checked as delivered right after it returns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;
import ch.tormelia.appserver.GeoIndexWriter;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Orders of the example product "plan" (model demo, service "order" of the example services
 * file, whose script writes result.txt).
 */
class GeoShopOrderIT {
    /**
     * Shared by the class; holds both server roots and the SQLite file.
     */
    @TempDir
    static Path dir;
    static ExampleServer server;
    static ExampleServer far;
    static GreenMail smtp;
    static int ftpPort;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the mail server pick a free port, which is then handed to the shop server as
        // SMTP_HOST.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        server = new ExampleServer(dir.resolve("orders"));
        new GeoIndexWriter()
            .polygon(1, 0xff0000, "parcel", "/parcel?id=1", 100, 100, 200, 100, 200, 200, 100, 200, 100, 100)
            .write(server.root.resolve("data"), "parcels", "demo", "demo");
        server.options.add("SMTP_HOST=127.0.0.1:" + smtp.getSmtp().getPort());
        // Overwrites the English confirmation template before start, so the mail for each order is
        // built from this text.
        java.nio.file.Files.writeString(server.root.resolve("user/template/en/confirm_email.txt"),
            "<html>\n" + "x".repeat(3000) + "\nYour order %orderno% of %product% is confirmed.\n</html>\n");
        server.options.add("HOST=127.0.0.1");
        // Taken before start because the same number has to reach both the FTP_PORT option and the
        // product params in ordersAreShippedByFtp.
        ftpPort = ExampleServer.freePort();
        server.options.add("FTP_SERVER=ON");
        server.options.add("FTP_PORT=" + ftpPort);
        server.options.add("FTP_HOST=127.0.0.1");
        // orders are also written to the table gs_order
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("orders.db"))) {
            // The columns must exist before start; with ORDER_TO_DB on, the server writes each
            // order into this table.
            c.createStatement().executeUpdate("create table gs_order (OrderNo INTEGER, OrderDate INTEGER, OrderTime TEXT,"
                + " OrderState TEXT, GS_User TEXT, GS_File TEXT, RangeMin TEXT, RangeMax TEXT, Topics TEXT, Language TEXT,"
                + " Name1 TEXT, Name2 TEXT, Adr1 TEXT, Adr2 TEXT, ZIP TEXT, City TEXT, Country TEXT, Tel TEXT, Fax TEXT,"
                + " EMail TEXT, Product TEXT, Shipping TEXT, OrderSize INTEGER, Remark TEXT, Price DOUBLE)");
        }
        server.options.add("JDBC_SOURCE=jdbc:sqlite:" + dir.resolve("orders.db"));
        server.setOption("GeoShopServer", "ORDER_TO_DB", "ON");
        // the shipped zips stay in the upload folder
        server.setOption("GeoShopServer", "LOADER", "OFF");
        // the data file far_demo2 lies on the data server "far", another instance
        far = new ExampleServer(dir.resolve("far"));
        // far_demo2 is written into the main server's data; its triangle at 1000..1100 lies
        // outside the 0..400 range most tests use, so only dataOfADataServerIsOrderedThere reaches
        // it.
        new GeoIndexWriter().polygon(2, 0xff0000, "parcel", "/parcel?id=2", 1000, 1000, 1100, 1000, 1100, 1100, 1000, 1000)
            .write(server.root.resolve("data"), "parcels", "demo", "far_demo2");
        // Orders that touch far's data are placed on far with this user, password and product.
        server.setOption("DataServer_far", "SERVER", far.url());
        server.setOption("DataServer_far", "USER", "shop");
        server.setOption("DataServer_far", "PASSWORD", "shop");
        server.setOption("DataServer_far", "PRODUCT", "plan");
        // far is launched first, but both are awaited only after both were launched, so their
        // start-ups overlap.
        far.start();
        server.start();
        far.awaitStarted();
        server.awaitStarted();
    }

    @AfterAll
    static void stop() {
        server.stop();
        far.stop();
        smtp.stop();
    }

    /**
     * Unlike the other helpers the port is a parameter, because tests also call the Order port.
     */
    static Vector call(String port, int session, int reqid, Object... args) throws HTTPCallException {
        Vector arguments = new Vector();
        for (Object a : args) arguments.add(a);
        return new HTTPCallClient(server.url(), "GeoShop", port, reqid, session).execute(arguments);
    }

    /** An order of the product as the client sends it, with the given address fields. */
    static IServerOrder order(IServerProduct product, String fields) {
        // The order's own fields are written as raw serial text, each ending in a newline, and the
        // product as a serialized object inside it; closeComplexObject ends the ORDER block, and
        // reading the bytes back yields an IServerOrder with those fields and that product.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SerialOutputStream so = new SerialOutputStream(out);
        so.writeBuffer("ORDER{\n" + fields + "product ");
        so.write(product);
        so.closeComplexObject();
        return (IServerOrder) new SerialInputStream(new ByteArrayInputStream(out.toByteArray())).read();
    }

    /**
     * The shop user's current session, 0 when none is open.
     */
    static int session;
    /**
     * Product plan as received at the last connect; tests change it through setRange and
     * getParams.
     */
    static IServerProduct plan;

    /** Closes the last session of shop, who has one at a time. */
    static void disconnect() throws Exception {
        if (session != 0) call("Client", session, 1);
        session = 0;
    }

    static void connect() throws Exception {
        // shop may hold one session only, so the old one must be closed or the connect is refused.
        disconnect();
        Vector connect = call("Client", 0, 0, "shop", "shop");
        session = (Integer) connect.get(0);
        // The first product of the connect answer is plan; its range is widened to 0..400 so it
        // covers the parcel square.
        plan = (IServerProduct) ((Vector) connect.get(2)).get(0);
        plan.setRange(0, 0, 400, 400);
    }

    static IServerOrder complete() {
        // Name and email together make an order complete; without the email request 6 is refused
        // with 1004.
        return order(plan, "name1 \"Muster\"\nemail \"client@example.test\"\n");
    }

    static IServerOrder await(int orderno) throws Exception {
        IServerOrder stored = null;
        // Polls request 20 up to 150 times 200 ms, about 30 seconds, until the order is DELIVERED
        // or STOPPED; after that the last answer is returned as it is, which may be null or
        // unfinished, and the caller's assertion reports it.
        for (int i = 0; i < 150; i++) {
            stored = (IServerOrder) call("Client", session, 20, orderno).get(0);
            if (stored != null && ("DELIVERED".equals(stored.getStatus()) || "STOPPED".equals(stored.getStatus()))) break;
            Thread.sleep(200);
        }
        return stored;
    }

    /** The entries of the zip at the URL: name to text. */
    static java.util.Map<String, String> download(String url) throws Exception {
        java.util.Map<String, String> files = new java.util.HashMap<>();
        // Opens the URL through java.net.URL, so it takes both HTTP download links and the file
        // URI of a shipped zip; each entry is decoded with the platform charset.
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.net.URL(url).openStream())) {
            for (java.util.zip.ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
                files.put(e.getName(), new String(zip.readAllBytes()));
        }
        return files;
    }

    @Test
    void sentOrdersAreConfirmedAndDelivered() throws Exception {
        connect();
        assertEquals(1004, assertThrows(HTTPCallException.class,
            () -> call("Client", session, 6, order(plan, "name1 \"Muster\"\n"))).getErrorCode());

        // Request 6 answers the order number first and the download URL of its zip second.
        Vector sent = call("Client", session, 6, complete());
        int orderno = (Integer) sent.get(0);
        String subject = "GeoShop: order " + orderno + ", confirmation";
        String confirmed = null;
        // Polls the received mails for up to about 30 seconds and finds the confirmation by its
        // exact subject, built from the order number.
        for (int i = 0; i < 150 && confirmed == null; i++) {
            for (jakarta.mail.internet.MimeMessage m : smtp.getReceivedMessages())
                if (subject.equals(m.getSubject())) confirmed = com.icegreen.greenmail.util.GreenMailUtil.getBody(m);
            Thread.sleep(200);
        }
        // the HTML template's line with two variables, after a long one
        assertTrue(confirmed != null && confirmed.contains("Your order " + orderno + " of Parcel plan is confirmed."), confirmed);
        IServerOrder stored = await(orderno);
        assertEquals("DELIVERED", stored.getStatus(), server.log());
        // The stored order carries the user definition with an empty password.
        assertEquals("", stored.getUserDef().getPassword());
        // each save of the order deletes its row and inserts it again
        String row = "";
        // Because each save removes and reinserts the row, a read may fall between the two or see
        // an older state, so the query repeats up to 50 times until the row shows DELIVERED.
        for (int i = 0; i < 50 && !row.startsWith("DELIVERED Muster"); i++) {
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("orders.db"))) {
                java.sql.ResultSet rs = c.createStatement().executeQuery("select OrderState, Name1, Fax from gs_order where OrderNo=" + orderno);
                row = rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : "";
            }
            Thread.sleep(100);
        }
        // the fax that is not given is NULL
        assertEquals("DELIVERED Muster null", row);
        java.util.Map<String, String> zip = download((String) sent.get(1));
        // result.txt holds one line with the order number and Parcels.
        assertEquals("order " + orderno + ": Parcels\n", zip.get("result.txt"), zip.toString());

        // the user's preferences are saved on disconnect, and the password stays
        call("Client", session, 1, new Hashtable());
        // Request 1 already closed the session, so session is cleared to keep connect from sending
        // a second disconnect; connecting again as shop/shop shows the password was kept.
        session = 0;
        connect();
    }

    @Test
    void executedOrdersAreDoneAtOnce() throws Exception {
        connect();
        // Request 16 runs the order at once and answers the zip URL first and the order number
        // second, the reverse of request 6.
        Vector done = call("Client", session, 16, complete());
        int orderno = (Integer) done.get(1);
        assertEquals("DELIVERED", ((IServerOrder) call("Client", session, 20, orderno).get(0)).getStatus());
        assertTrue(download((String) done.get(0)).containsKey("result.txt"));
        // another user does not get it
        java.nio.file.Files.writeString(server.root.resolve("user/users/other.usr"), "USER{\nname \"other\"\npassword \"other\"\n"
            + "privileges [\n\"client\"\n]\nqueries [\n]\nviews [\n]\nproducts [\n]\npreferences {\n}\n}\n");
        int other = (Integer) call("Client", 0, 0, "other", "other").get(0);
        // Request 20 answers null for an order that belongs to another user.
        assertEquals(null, call("Client", other, 20, orderno).get(0));
        call("Client", other, 1);
    }

    @Test
    void theOrderPortListsAndDeletesOrders() throws Exception {
        disconnect();
        // The Order port refuses shop with 1001, while clerk, whose only privilege is order, is
        // let in.
        assertEquals(1001, assertThrows(HTTPCallException.class, () -> call("Order", 0, 0, "shop", "shop")).getErrorCode());
        connect();
        int orderno = (Integer) call("Client", session, 16, complete()).get(1);
        java.nio.file.Files.writeString(server.root.resolve("user/users/clerk.usr"),
            "USER{\nname \"clerk\"\npassword \"clerk\"\nprivileges [\n\"order\"\n]\n}\n");
        int clerk = (Integer) call("Order", 0, 0, "clerk", "clerk").get(0);
        assertTrue(orders(clerk).contains(orderno));
        // Request 2 lists the orders and request 3 deletes one, so afterwards the number is gone
        // from the list.
        call("Order", clerk, 3, orderno);
        assertFalse(orders(clerk).contains(orderno));
    }

    @Test
    void ordersAreShippedByFtp() throws Exception {
        connect();
        // The product params name the FTP target: the server's own FTP server on ftpPort, with the
        // shop account and zipping on.
        plan.getParams().put("ftp_server", "127.0.0.1");
        plan.getParams().put("ftp_port", "" + ftpPort);
        plan.getParams().put("ftp_user", "shop");
        plan.getParams().put("ftp_password", "shop");
        plan.getParams().put("ftp_zip", "on");
        int orderno = (Integer) call("Client", session, 16, complete()).get(1);
        assertEquals("DELIVERED", ((IServerOrder) call("Client", session, 20, orderno).get(0)).getStatus());
        // Shipped by FTP to the server itself, the zip lands in shop's upload folder as order.zip.
        Path shipped = server.root.resolve("data/upload/shop/order.zip");
        assertTrue(java.nio.file.Files.exists(shipped), server.log());
        assertEquals("order " + orderno + ": Parcels\n", download(shipped.toUri().toString()).get("result.txt"));
    }

    @Test
    void portalOrdersAreCancelledWhileTheyWait() throws Exception {
        connect();
        // the first order holds the order service for a while, the second waits for it
        plan.getParams().put("script", "wait");
        plan.getParams().put("seconds", "3");
        // The first order runs the wait script for three seconds; the reconnect then fetches a
        // fresh plan, so the second order carries portal_orderno 77 in its params.
        int first = (Integer) call("Client", session, 6, complete()).get(0);
        connect();
        plan.getParams().put("portal_orderno", "77");
        int second = (Integer) call("Client", session, 6, complete()).get(0);
        // Request 19 cancels by portal order number 77 while the second order still waits behind
        // the first.
        call("Client", session, 19, 77L);
        assertEquals("DELIVERED", await(first).getStatus());
        // Two more seconds give an uncancelled second order time to be delivered, so a status
        // other than DELIVERED shows the cancellation held.
        Thread.sleep(2000);
        assertNotEquals("DELIVERED", ((IServerOrder) call("Client", session, 20, second).get(0)).getStatus());
    }

    @Test
    void dataOfADataServerIsOrderedThere() throws Exception {
        connect();
        // 900..1200 covers far_demo2's triangle and none of the demo square, so the order needs
        // data from far.
        plan.setRange(900, 900, 1200, 1200);
        int orderno = (Integer) call("Client", session, 6, complete()).get(0);
        IServerOrder stored = await(orderno);
        assertEquals("DELIVERED", stored.getStatus(), server.log() + far.log());
        // the remote order ran on the data server, and its zip was fetched from there
        assertTrue(far.log().contains("job 1 done."), far.log());
    }

    @Test
    void productsRunOnTheirInput() throws Exception {
        connect();
        Vector input = new Vector();
        input.add("parcel 1");
        input.add(Integer.valueOf(42));
        // Request 13 runs product plan on range 0..400 with empty params and the input Vector; the
        // answer holds a file path at index 0 and the output Vector at index 1.
        Vector result = call("Client", session, 13, "plan", 0.0, 0.0, 400.0, 400.0, new Hashtable(), input);
        Vector output = (Vector) result.get(1);
        // The output repeats the input in order and appends Parcels.
        assertEquals("[parcel 1, 42, Parcels]", output.toString());
        assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get((String) result.get(0))))
            .contains("order"));
    }

    static java.util.List<Integer> orders(int clerk) throws Exception {
        java.util.List<Integer> numbers = new java.util.ArrayList<>();
        // Request 2 of the Order port lists the orders the clerk sees; only their numbers are
        // kept.
        for (Object o : call("Order", clerk, 2)) numbers.add(((IServerOrder) o).getOrderNo());
        return numbers;
    }
}
