/*
 * Starts one example server with an admin port, a second example server acting as its portal, and
 * a local SMTP server, once for all tests; each test then drives the Admin service over HTTP calls
 * and checks the effects in listings, in files under the server roots, in a SQLite log database
 * and in received mail. Requests are chosen by numeric id, and every call after login carries the
 * session number that login returned. The servers and the temp directory are static and shared, so
 * state left by one test, such as options, users or log entries, is still there in the next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;
import ch.tormelia.appserver.GeoIndexWriter;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GeoShopServer module's Admin port on ADMIN_PORT, as the Administrator of the example.
 */
class GeoShopAdminIT {
    /**
     * Holds both server roots, the log database and the mail text file; being static, it serves
     * the whole class.
     */
    @TempDir
    static Path dir;
    static ExampleServer server;
    static ExampleServer portal;
    static GreenMail smtp;
    /**
     * Picked before the server starts so the option, the log line awaited below and every admin
     * call use the same port.
     */
    static int adminPort;

    @BeforeAll
    static void start() throws Exception {
        adminPort = ExampleServer.freePort();
        // Port 0 lets the mail server bind a free port; the bound port is read back with
        // getSmtp().getPort() when SMTP_HOST is set.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        server = new ExampleServer(dir.resolve("admin"));
        portal = new ExampleServer(dir.resolve("portal"));
        // The installer user has the admin, multi and upload_demo privileges; the main server uses
        // it as its portal login through the PortalServer options below.
        String installer = "USER{\nname \"installer\"\npassword \"installer\"\nprivileges [\n\"admin\"\n\"multi\"\n\"upload_demo\"\n]\n}\n";
        for (ExampleServer s : new ExampleServer[] {server, portal}) {
            // Both servers get the same index of one closed square polygon from 100,100 to
            // 200,200, so the demo model exists on each and can later be deleted on both.
            new GeoIndexWriter()
                .polygon(1, 0xff0000, "parcel", "/parcel?id=1", 100, 100, 200, 100, 200, 200, 100, 200, 100, 100)
                .write(s.root.resolve("data"), "parcels", "demo", "demo");
            Files.writeString(s.root.resolve("user/users/installer.usr"), installer);
            // the tests keep several sessions of the Administrator open
            Path administrator = s.root.resolve("user/users/Administrator.usr");
            // Inserts "multi" right after "admin" in the Administrator's privilege list; if the
            // file lacks that exact text, it is written back unchanged.
            Files.writeString(administrator, Files.readString(administrator).replace("[\n\"admin\"", "[\n\"admin\"\n\"multi\""));
        }
        // the data of model demo is also on the portal
        server.setOption("PortalServer", "SERVER", portal.url());
        server.setOption("PortalServer", "USER", "installer");
        server.setOption("PortalServer", "PASSWORD", "installer");
        server.setOption("PortalServer", "MODEL_demo", "idx");
        // The portal is started before the main server, which points at portal.url() through its
        // options.
        portal.start();
        server.options.add("ADMIN_PORT=" + adminPort);
        // the log also goes to a database
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("log.db"))) {
            // The table has to exist before the server starts with LOG_TO_DB on, because the log
            // rows are inserted into it.
            c.createStatement().executeUpdate("create table gs_appserver_log (type TEXT, module TEXT, event_time TEXT, message TEXT)");
        }
        server.setOption("AppServer", "LOG_TO_DB", "ON");
        server.options.add("ODBC_SOURCE=applog");
        server.options.add("jdbc.odbc.applog=jdbc:sqlite:" + dir.resolve("log.db"));
        server.options.add("SMTP_HOST=127.0.0.1:" + smtp.getSmtp().getPort());
        server.start();
        // Waiting for this line means the admin port is listening before any test runs; the portal
        // is only awaited afterwards.
        server.awaitLog("AdminServer started on port " + adminPort);
        portal.awaitStarted();
    }

    @AfterAll
    static void stop() {
        server.stop();
        portal.stop();
        smtp.stop();
    }

    /**
     * Each call builds a fresh client and packs the arguments into a Vector in the given order;
     * session 0 is used where no login has happened yet.
     */
    private static Vector call(int port, String service, int session, int reqid, Object... args) throws HTTPCallException {
        Vector arguments = new Vector();
        for (Object a : args) arguments.add(a);
        return new HTTPCallClient("http://127.0.0.1:" + port, "GeoShop", service, reqid, session).execute(arguments);
    }

    private static Vector admin(int session, int reqid, Object... args) throws HTTPCallException {
        return call(adminPort, "Admin", session, reqid, args);
    }

    private static int login() throws HTTPCallException {
        // Sends the name and password with session 0 and request 0, and casts the first answer
        // element to the session number for later calls.
        return (Integer) admin(0, 0, "Administrator", "admin").get(0);
    }

    /** The serial text of the values, to look into objects that show no fields. */
    private static String text(Object o) {
        // Decoded with the platform default charset, so the regexes below run on the serial text
        // form of the object.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        new ch.tormelia.io.SerialOutputStream(out).write(o);
        return out.toString();
    }

    /** The id and state of the listed job whose description holds the text, or null. */
    private static int[] job(Vector jobs, String info) {
        // For the text id 7 info "metha file demo.txt" state 2, the groups give {7, 2}; the first
        // listed job whose info contains the search text is returned.
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("id (\\d+)\\s+info \"([^\"]*)\"\\s+state (\\d+)").matcher(text(jobs));
        while (m.find())
            if (m.group(2).contains(info)) return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3))};
        return null;
    }

    private static int field(String text, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(name + " (\\d+)").matcher(text);
        // A missing field fails the test, and the whole text is shown as the message.
        assertTrue(m.find(), text);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void sessionsOnTheAdminPortOnly() throws Exception {
        // The Administrator login is refused with code 3 on the client port, and the shop user is
        // refused with 1000 on the admin port.
        assertEquals(3, assertThrows(HTTPCallException.class,
            () -> call(server.port, "Admin", 0, 0, "Administrator", "admin")).getErrorCode());
        assertEquals(1000, assertThrows(HTTPCallException.class, () -> admin(0, 0, "shop", "shop")).getErrorCode());
        int session = login();
        int client = (Integer) call(server.port, "Client", 0, 0, "shop", "shop").get(0);
        assertTrue(text(admin(session, 2)).contains("name \"shop\""));
        // The client session is sent as a Long; afterwards the list from request 2 no longer
        // contains the shop user.
        admin(session, 26, Long.valueOf(client));
        assertFalse(text(admin(session, 2)).contains("name \"shop\""));
        admin(session, 1);
        // After request 1 the same session number is rejected with code 1002.
        assertEquals(1002, assertThrows(HTTPCallException.class, () -> admin(session, 6)).getErrorCode());
    }

    @Test
    void usersAreCreatedUpdatedAndDeleted() throws Exception {
        int session = login();
        // The user file is written as soon as request 3 returns, and request 4 rewrites it with
        // the new privilege.
        IServerUser anna = (IServerUser) admin(session, 3, "anna", "pw").get(0);
        Path file = server.root.resolve("user/users/anna.usr");
        assertTrue(Files.exists(file));
        anna.setPrivilege("upload_demo");
        admin(session, 4, anna);
        assertTrue(Files.readString(file).contains("\"upload_demo\""));
        assertTrue(text(admin(session, 6)).contains("name \"anna\""));
        assertTrue(admin(session, 29).contains("upload_demo"));
        admin(session, 5, "anna");
        assertFalse(Files.exists(file));
    }

    @Test
    void aCreatedUserLogsInAtTheClientPort() throws Exception {
        admin(login(), 3, "bert", "pw");
        Vector answer = call(server.port, "Client", 0, 0, "bert", "pw");
        // A freshly created user gets empty vectors at positions 2, 3 and 6 of the login answer.
        assertEquals(new Vector(), answer.get(2));
        assertEquals(new Vector(), answer.get(3));
        assertEquals(new Vector(), answer.get(6));
    }

    @Test
    void optionsAreReadAndSaved() throws Exception {
        int session = login();
        Path opt = server.root.resolve("system/options/appserver.opt");
        assertEquals("5", admin(session, 8, "GeoShopServer", "LOADER_INTERVAL").get(0));
        admin(session, 9, "GeoShopServer", "USER_TIMEOUT", "600");
        assertTrue(Files.readString(opt).contains("\"USER_TIMEOUT\" \"600\""));
        // The whole option table comes back as nested hashtables; one value is edited in place and
        // the table is sent back with request 33.
        Hashtable all = (Hashtable) admin(session, 27).get(0);
        ((Hashtable) all.get("GeoShopServer")).put("VIEWDB_INTERVAL", "30");
        admin(session, 33, all);
        assertTrue(Files.readString(opt).contains("\"VIEWDB_INTERVAL\" \"30\""));
    }

    @Test
    void jobsAreListedStoppedStartedAndDeleted() throws Exception {
        int session = login();
        // With request 22 set to FALSE, the uploaded file becomes a job that stays in state 2, so
        // it can be listed and switched before it runs.
        admin(session, 22, Boolean.FALSE);
        // a text named after a model from the Administrator, who may not upload to it: the job fails
        Files.writeString(server.root.resolve("data/upload/demo.txt"), "about the demo model");
        int[] job = null;
        // Polls at most 100 times at 200 ms each, so about 20 seconds, until the job shows up.
        for (int i = 0; i < 100 && job == null; i++) {
            Thread.sleep(200);
            job = job(admin(session, 10), "metha file demo.txt");
        }
        int id = job[0];
        assertEquals(2, job[1]);
        // Request 12 moves the job from state 2 to 1 and request 11 moves it back; both answer
        // TRUE.
        assertEquals(Boolean.TRUE, admin(session, 12, id).get(0));
        assertEquals(1, job(admin(session, 10), "metha file demo.txt")[1]);
        assertEquals(Boolean.TRUE, admin(session, 11, id).get(0));
        assertEquals(2, job(admin(session, 10), "metha file demo.txt")[1]);

        admin(session, 22, Boolean.TRUE);
        // After request 22 is set back to TRUE, waits until the job reaches state 1 again before
        // its log is read.
        for (int i = 0; i < 100 && job(admin(session, 10), "metha file demo.txt")[1] != 1; i++) Thread.sleep(200);
        // Requests 44 and 45 both return text holding the failure reason, and after request 13 the
        // job is no longer listed.
        String log = admin(session, 44, id).toString();
        assertTrue(log.contains("no privilege to upload demo.txt"), log);
        assertTrue(admin(session, 45, id).toString().contains("no privilege to upload demo.txt"));
        assertEquals(Boolean.TRUE, admin(session, 13, id).get(0));
        assertEquals(null, job(admin(session, 10), "metha file demo.txt"));
    }

    @Test
    void logsAreReadFilteredAndCleared() throws Exception {
        int session = login();
        Boolean t = Boolean.TRUE, f = Boolean.FALSE;
        // With only the second of the six flags true, the start message is in the list; with flags
        // three to five true, it is not.
        Vector messages = admin(session, 14, f, t, f, f, f, f);
        assertTrue(messages.toString().contains("AdminServer started on port"), messages.toString());
        assertFalse(admin(session, 14, f, f, t, t, t, f).toString().contains("AdminServer started on port"));
        assertTrue(admin(session, 42, t, t, t, t, t, t).size() > 0);
        // Request 98 answers even with session 0.
        assertTrue(admin(0, 98).size() > 0);
        admin(session, 15);
        // Request 15 empties the list served here, but the database keeps receiving rows, as the
        // session close logged by request 1 shows.
        assertFalse(admin(session, 14, t, t, t, t, t, t).toString().contains("AdminServer started on port"));
        // the database log goes on after the clear
        admin(session, 1);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("log.db"))) {
            assertTrue(c.createStatement().executeQuery(
                "select * from gs_appserver_log where message like 'session closed for user Administrator%'").next());
        }
    }

    @Test
    void filesAndModels() throws Exception {
        int session = login();
        assertEquals("[demo]", admin(session, 55).toString());
        assertEquals("demo", ((IServerModel) admin(session, 7).get(0)).getModelName());
        String files = admin(session, 17).toString();
        // The file list uses model;file;state entries, and requests 19 and 18 switch the state
        // between DISMOUNTED and MOUNTED.
        assertTrue(files.contains("demo;demo.itf;MOUNTED"), files);
        admin(session, 19, "demo", "demo.itf");
        assertTrue(admin(session, 17).toString().contains("demo;demo.itf;DISMOUNTED"));
        admin(session, 18, "demo", "demo.itf");
        assertTrue(admin(session, 17).toString().contains("demo;demo.itf;MOUNTED"));
        assertEquals(Boolean.FALSE, admin(session, 57, "demo").get(0));

        // reload: the data file goes to the upload folder again, and the Loader queues its job;
        // not without a session
        assertEquals(1002, assertThrows(HTTPCallException.class, () -> admin(0, 34, "demo", "demo.itf")).getErrorCode());
        admin(session, 34, "demo", "demo.itf");
        for (int i = 0; i < 100 && job(admin(session, 10), "demo.itf") == null; i++) Thread.sleep(200);
        assertTrue(job(admin(session, 10), "demo.itf") != null, text(admin(session, 10)));

        // delete: here, through the DeleteJob of its format, and on the portal; a model that is
        // not there has nothing to delete
        admin(session, 20, "none", "none.itf");
        admin(session, 20, "demo", "demo.itf");
        assertFalse(admin(session, 17).toString().contains("demo;demo.itf"));
        // The delete removes the index on this server and on the portal and adds a delete job to
        // the list; request 57 then answers TRUE where it answered FALSE before.
        assertFalse(Files.exists(server.root.resolve("data/pool/demo/demo.idx")));
        assertTrue(text(admin(session, 10)).contains("delete"), text(admin(session, 10)));
        assertFalse(Files.exists(portal.root.resolve("data/pool/demo/demo.idx")));
        assertEquals(Boolean.TRUE, admin(session, 57, "demo").get(0));
    }

    @Test
    void loginAndLoaderAreSwitchedOffAndOn() throws Exception {
        int session = login();
        admin(session, 21, Boolean.FALSE);
        // While request 21 is FALSE the shop login fails with 1000; after TRUE it succeeds again.
        assertEquals(1000, assertThrows(HTTPCallException.class,
            () -> call(server.port, "Client", 0, 0, "shop", "shop")).getErrorCode());
        admin(session, 21, Boolean.TRUE);
        call(server.port, "Client", 0, 0, "shop", "shop");

        admin(session, 23, Boolean.FALSE);
        Files.writeString(server.root.resolve("data/upload/later.vi"), "{\n\"layers\" [\n]\n\"name\" \"later\"\n}\n");
        // Waits a fixed 7 seconds while request 23 is FALSE to show the uploaded view is not
        // moved; after TRUE it reaches user/views.
        Thread.sleep(7000);
        assertFalse(Files.exists(server.root.resolve("user/views/later.vi")));
        admin(session, 23, Boolean.TRUE);
        for (int i = 0; i < 100 && Files.notExists(server.root.resolve("user/views/later.vi")); i++) Thread.sleep(200);
        assertTrue(Files.exists(server.root.resolve("user/views/later.vi")));
        assertTrue(text(admin(session, 32)).contains("\"display\""));
    }

    @Test
    void definitionsAreSavedAndReadBack() throws Exception {
        int session = login();
        Hashtable view = new Hashtable();
        view.put("name", "overview");
        view.put("layers", new Vector());
        admin(session, 36, view);
        assertTrue(admin(session, 54).contains("overview"));
        admin(session, 37, "overview");
        assertFalse(admin(session, 54).contains("overview"));

        // The product from request 28 is renamed and saved as plan2, then removed again by name.
        IServerProduct plan = (IServerProduct) admin(session, 28).get(0);
        plan.setName("plan2");
        admin(session, 38, plan);
        assertTrue(admin(session, 53).contains("plan2"));
        admin(session, 39, "plan2");
        assertFalse(admin(session, 53).contains("plan2"));

        Hashtable timer = new Hashtable();
        timer.put("name", "nightly");
        timer.put("script", "write_file");
        timer.put("interval", "86400");
        timer.put("delay", "0");
        timer.put("service", "timer");
        timer.put("state", "OFF");
        // All timer values are strings, and the state OFF is stored with the definition.
        admin(session, 50, timer);
        assertTrue(text(admin(session, 49)).contains("\"nightly\""));
        admin(session, 51, "nightly");
        assertFalse(text(admin(session, 49)).contains("\"nightly\""));

        Hashtable format = new Hashtable();
        format.put("extension", "dxf");
        Hashtable service = new Hashtable();
        service.put("service", "dxf2geo");
        Vector services = new Vector();
        services.add(service);
        // The format's on_upload entry is a Vector of service hashtables; request 48 removes the
        // format by its extension.
        format.put("on_upload", services);
        admin(session, 47, format);
        assertTrue(admin(session, 46).toString().contains("dxf2geo"));
        admin(session, 48, "dxf");
        assertFalse(admin(session, 46).toString().contains("dxf2geo"));

        assertTrue(admin(session, 40).contains("parcels"));
        // Requests 52 and 35 answer with empty vectors on this setup.
        assertEquals(new Vector(), admin(session, 52));
        assertEquals(new Vector(), admin(session, 35));
    }

    @Test
    void versionsMailAndInfo() throws Exception {
        int session = login();
        Hashtable versions = (Hashtable) admin(session, 41).get(0);
        assertEquals("1.9e", versions.get("AppServer"));
        assertTrue(versions.containsKey("GeoShopServer"));
        Path text = dir.resolve("news.txt");
        Files.writeString(text, "news");
        // The mail goes to the local SMTP server, and its subject is the second argument; the
        // third is the path of the text file.
        assertEquals(Boolean.TRUE, admin(session, 56, "client@example.test", "news", text.toString()).get(0));
        assertEquals("news", smtp.getReceivedMessages()[0].getSubject());
        // Request 99 answers without a session and its text includes a jobs waiting count.
        String info = admin(0, 99).toString();
        assertTrue(info.contains("jobs waiting"), info);
    }
}
