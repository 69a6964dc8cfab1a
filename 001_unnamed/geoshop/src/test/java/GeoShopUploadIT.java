/*
 * Runs one example server whose loader, timer queue and view database poll at interval 1, feeds it
 * files through the Upload port or by dropping them into data/upload, and waits for what the jobs
 * leave on disk or in the log. start adds an installer user with admin, model-install,
 * multi-session and demo-upload privileges, a user other who may upload only to model town, and a
 * timer tick that writes its text to tick.txt. await polls a path for up to about 30 seconds and
 * fails with the server log. The portal and restart tests start their own servers in separate
 * folders, so their options and restarts leave the shared server alone.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;
import ch.tormelia.appserver.GeoIndexWriter;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;
import ch.tormelia.service.geomap.vector.VectorSession;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files that reach the shop through the Upload port or the upload folder, the jobs the Loader
 * makes of them, and the timers.
 */
class GeoShopUploadIT {
    @TempDir
    static Path dir;
    static ExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ExampleServer(dir.resolve("upload"));
        // Interval 1 shortens the polling of the upload folder, the timers and the view database,
        // so the waits below end quickly.
        server.setOption("GeoShopServer", "LOADER_INTERVAL", "1");
        server.setOption("GeoShopServer", "TIMERQUEUE_INTERVAL", "1");
        // With CACHE_VIEWS on, cachedViewsAreReloaded checks that an edited view file is still
        // picked up.
        server.setOption("GeoShopServer", "CACHE_VIEWS", "ON");
        server.setOption("GeoShopServer", "VIEWDB_INTERVAL", "1");
        Files.writeString(server.root.resolve("user/users/installer.usr"),
            "USER{\nname \"installer\"\npassword \"installer\"\nprivileges [\n\"admin\"\n\"install_model\"\n\"multi\"\n\"upload_demo\"\n]\n}\n");
        Files.writeString(server.root.resolve("user/users/other.usr"),
            "USER{\nname \"other\"\npassword \"other\"\nprivileges [\n\"upload_town\"\n]\n}\n");
        Files.createDirectories(server.root.resolve("user/timers"));
        // Delay 0 and interval 2 make the timer fire soon after start; its write_file script
        // writes text into output, which the timer test reads.
        Files.writeString(server.root.resolve("user/timers/tick.tim"), "{\n\"delay\" \"0\"\n\"interval\" \"2\"\n"
            + "\"name\" \"tick\"\n\"output\" \"" + dir.resolve("tick.txt") + "\"\n\"script\" \"write_file\"\n"
            + "\"service\" \"timer\"\n\"state\" \"ON\"\n\"text\" \"tick\"\n}\n");
        server.start();
        server.awaitStarted();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Every call goes to the Upload port.
     */
    static Vector call(int session, int reqid, Object... args) throws HTTPCallException {
        Vector arguments = new Vector();
        for (Object a : args) arguments.add(a);
        return new HTTPCallClient(server.url(), "GeoShop", "Upload", reqid, session).execute(arguments);
    }

    static void await(Path file) throws Exception {
        // At most 150 waits of 200 ms, about 30 seconds; then the assertion fails with the server
        // log if the file never appeared.
        for (int i = 0; i < 150 && Files.notExists(file); i++) Thread.sleep(200);
        assertTrue(Files.exists(file), file + " missing\n" + server.log());
    }

    @Test
    void theUploadPortTakesFilesInChunks() throws Exception {
        Vector connect = call(0, 0, "shop", "shop");
        int session = (Integer) connect.get(0);
        // The Upload port's connect answer holds the user as an IServerUser at index 1.
        assertEquals("shop", ((IServerUser) connect.get(1)).getName());
        // Request 3 appends each chunk to the named file and a null chunk ends it; demo.txt then
        // goes to user/models with both chunks joined in order.
        call(session, 3, "demo.txt", "about the ".getBytes());
        call(session, 3, "demo.txt", "demo model".getBytes());
        call(session, 3, "demo.txt", null);
        Path installed = server.root.resolve("user/models/demo.txt");
        await(installed);
        assertEquals("about the demo model", Files.readString(installed));
        call(session, 1);

        // a definition from an installer lands under its own name
        session = (Integer) call(0, 0, "installer", "installer").get(0);
        // The installer's view definition is installed in user/views under its own file name
        // third.vi.
        call(session, 3, "third.vi", "{\n\"layers\" [\n]\n\"name\" \"third\"\n}\n".getBytes());
        call(session, 3, "third.vi", null);
        await(server.root.resolve("user/views/third.vi"));
    }

    @Test
    void theUploadPortPassesOptionsAndDeletesFiles() throws Exception {
        // options of an upload reach the script of its format as return_<name>
        Path log = dir.resolve("options.log");
        // The script appends the value of return_tag to a log outside the server root.
        Files.writeString(server.root.resolve("system/scripts/tagged"), "echo \"$return_tag\" >> " + log + "\n");
        Files.createDirectories(server.root.resolve("user/formats"));
        // Format lst runs the tagged script through service timer on upload.
        Files.writeString(server.root.resolve("user/formats/lst.frm"), "{\n\"extension\" \"lst\"\n"
            + "\"on_upload\" [\n{\n\"script\" \"tagged\"\n\"service\" \"timer\"\n}\n]\n}\n");
        int session = (Integer) call(0, 0, "installer", "installer").get(0);
        Hashtable options = new Hashtable();
        options.put("tag", "blue");
        // Request 6 is the upload with an options table: one chunk and then null to end it, both
        // with the same options.
        call(session, 6, "rows.lst", "1\n".getBytes(), options);
        call(session, 6, "rows.lst", null, options);
        for (int i = 0; i < 150 && Files.notExists(log); i++) Thread.sleep(200);
        assertEquals("blue\n", Files.exists(log) ? Files.readString(log) : server.log());

        // deleting needs the upload privilege of the model; it takes the index and its data file
        Path staging = dir.resolve("staging6");
        // Written to a staging folder so that only the index file is copied into installer's
        // upload folder, from where the loader moves it into the pool.
        new GeoIndexWriter().polygon(6, 0x0000ff, "parcel", "/parcel?id=6", 0, 0, 10, 0, 10, 10, 0, 0)
            .write(staging, "parcels", "demo", "demo6");
        Files.createDirectories(server.root.resolve("data/upload/installer"));
        Files.copy(staging.resolve("pool/demo/demo6.idx"), server.root.resolve("data/upload/installer/demo6.idx"));
        Path index = server.root.resolve("data/pool/demo/demo6.idx");
        await(index);
        int other = (Integer) call(0, 0, "other", "other").get(0);
        // other may upload only to town, so request 4, deleting a file of model demo, throws and
        // the index stays.
        assertThrows(HTTPCallException.class, () -> call(other, 4, "demo", "demo6.itf"));
        assertTrue(Files.exists(index));
        // so does reloading
        assertEquals(1001, assertThrows(HTTPCallException.class, () -> call(other, 5, "demo", "demo6.itf")).getErrorCode());
        // installer has upload_demo, so its delete removes demo6.idx from the pool.
        call(session, 4, "demo", "demo6.itf");
        assertFalse(Files.exists(index), server.log());
    }

    @Test
    void theLoaderInstallsDefinitionsAndUnpacksZips() throws Exception {
        Path upload = server.root.resolve("data/upload");
        // A definition dropped straight into data/upload is installed by the loader.
        Files.writeString(upload.resolve("extra.vi"), "{\n\"layers\" [\n]\n\"name\" \"extra\"\n}\n");
        await(server.root.resolve("user/views/extra.vi"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Each zip entry is unpacked and installed like a single uploaded file.
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("second.vi"));
            z.write("{\n\"layers\" [\n]\n\"name\" \"second\"\n}\n".getBytes());
        }
        Files.write(upload.resolve("views.zip"), zip.toByteArray());
        await(server.root.resolve("user/views/second.vi"));

        Files.createDirectories(upload.resolve("installer"));
        // A model file from installer goes to user/models, and the model's pool folder is created.
        Files.writeString(upload.resolve("installer/town.ili"), "MODEL town\n  TOPIC Streets =\n  END Streets.\nEND town.\n");
        await(server.root.resolve("user/models/town.ili"));
        await(server.root.resolve("data/pool/town"));
    }

    @Test
    void modelsAndOptionsLandInTheExampleFolders() throws Exception {
        Path upload = server.root.resolve("data/upload");
        Files.writeString(upload.resolve("roads.ili"), "MODEL roads\n  TOPIC Streets =\n  END Streets.\nEND roads.\n");
        // The upload's log line is awaited first, then the job number is read from the log so the
        // wait can target that job's done line.
        server.awaitLog("roads.ili ...");
        java.util.regex.Matcher job = java.util.regex.Pattern.compile("executing job (\\d+): installation of model file \\S*roads.ili").matcher(server.log());
        assertTrue(job.find(), server.log());
        server.awaitLog("job " + job.group(1) + " done.");
        assertTrue(Files.isDirectory(server.root.resolve("data/pool/roads")));
        assertTrue(Files.isDirectory(server.root.resolve("data/meta/roads")));

        // An option file goes to user/options.
        Files.writeString(upload.resolve("extra.opt"), "{\n\"Extra\" {\n\"NAME\" \"value\"\n}\n}\n");
        await(server.root.resolve("user/options/extra.opt"));
    }

    @Test
    void indexFilesGoToThePoolAndTheLayers() throws Exception {
        Path staging = dir.resolve("staging");
        // A blue square 300..350 with object 3 is written to staging; only its index and one layer
        // file are copied to the upload folder.
        new GeoIndexWriter().polygon(3, 0x0000ff, "parcel", "/parcel?id=3", 300, 300, 350, 300, 350, 350, 300, 350, 300, 300)
            .write(staging, "parcels", "demo", "demo3");
        // from a user who may upload to the model
        Path upload = server.root.resolve("data/upload/installer");
        Files.createDirectories(upload);
        Files.copy(staging.resolve("pool/demo/demo3.idx"), upload.resolve("demo3.idx"));
        await(server.root.resolve("data/pool/demo/demo3.idx"));
        // a transfer file is named <data file>_<layer>_<version>.geo
        Files.copy(staging.resolve("layers/parcels/demo/demo3_1.geo"), upload.resolve("demo3_parcels_1.geo"));
        // The loader stores it back as demo3_1.geo under layers/parcels/demo.
        await(server.root.resolve("data/layers/parcels/demo/demo3_1.geo"));

        IServerSelection sel = new IServerSelection();
        sel.setRange(0, 0, 400, 400);
        Vector layers = new Vector();
        layers.add("parcels");
        sel.setParams(layers);
        String link = "";
        // The layer may still be loading, so the first link at 325/325, the centre of the new
        // square, is asked up to 50 times, every 200 ms, while the answer is empty.
        for (int i = 0; i < 50 && link.equals(""); i++) {
            Thread.sleep(200);
            link = new VectorSession(server.url()).getFirstLink(sel, 325, 325, "parcel");
        }
        assertEquals("/parcel?id=3", link);
    }

    @Test
    void formatsChainTheirJobs() throws Exception {
        Path log = dir.resolve("chain.log");
        // Each step script appends its step name and input_file to chain.log, so the log shows the
        // order the steps ran in.
        for (String step : new String[] {"pre", "on", "post"})
            Files.writeString(server.root.resolve("system/scripts/step_" + step),
                "echo \"" + step + " $input_file\" >> " + log + "\n");
        StringBuilder format = new StringBuilder("{\n\"extension\" \"csv\"\n");
        // The keys are written as on, post, pre; the expected log shows the steps run as pre, on,
        // post regardless.
        for (String step : new String[] {"on", "post", "pre"})
            format.append("\"" + step + "_upload\" [\n{\n\"script\" \"step_" + step + "\"\n\"service\" \"timer\"\n}\n]\n");
        Files.createDirectories(server.root.resolve("user/formats"));
        Files.writeString(server.root.resolve("user/formats/csv.frm"), format.append("}\n").toString());
        Files.createDirectories(server.root.resolve("data/upload/installer"));
        // input_file arrives as parcels, the file name without its extension, as the expected text
        // shows.
        Files.writeString(server.root.resolve("data/upload/installer/parcels.csv"), "id;owner\n1;Muster\n");
        // Waits until the post step has run, for at most about 30 seconds.
        for (int i = 0; i < 150 && !(Files.exists(log) && Files.readString(log).contains("post")); i++) Thread.sleep(200);
        assertEquals("pre parcels\non parcels\npost parcels\n", Files.exists(log) ? Files.readString(log) : server.log());

        // an itf file of a model runs its on_upload service in an IndexJob
        Files.writeString(server.root.resolve("user/formats/itf.frm"), "{\n\"extension\" \"itf\"\n"
            + "\"on_upload\" [\n{\n\"script\" \"step_on\"\n\"service\" \"timer\"\n}\n]\n}\n");
        // An itf whose header names model demo runs step_on and then index generation.
        Files.writeString(server.root.resolve("data/upload/installer/demo5.itf"), "SCNT\r\nMODL demo\r\n");
        for (int i = 0; i < 150 && !Files.readString(log).contains("on demo5"); i++) Thread.sleep(200);
        assertTrue(Files.readString(log).contains("on demo5"));
        server.awaitLog("index generation for demo5.itf");
    }

    @Test
    void aFailingJobStopsWithItsLog() throws Exception {
        // a text about a model from the Administrator, who may not upload to it
        Files.writeString(server.root.resolve("data/upload/demo.txt"), "about the demo model");
        // Both log lines are awaited in turn: the privilege refusal, then the job ending
        // abnormally.
        server.awaitLog("has no privilege to upload demo.txt");
        server.awaitLog("terminated abnormally");
    }

    @Test
    void timersRunTheirScriptAndChangesArePickedUp() throws Exception {
        // The first run of the timer writes tick.
        await(dir.resolve("tick.txt"));
        assertEquals("tick\n", Files.readString(dir.resolve("tick.txt")));
        Path timer = server.root.resolve("user/timers/tick.tim");
        // The timer file is edited in place; once it is read again the next run writes tock,
        // waited for up to about 20 seconds.
        Files.writeString(timer, Files.readString(timer).replace("\"text\" \"tick\"", "\"text\" \"tock\""));
        for (int i = 0; i < 100 && !Files.readString(dir.resolve("tick.txt")).equals("tock\n"); i++) Thread.sleep(200);
        assertEquals("tock\n", Files.readString(dir.resolve("tick.txt")));
    }

    @Test
    void cachedViewsAreReloaded() throws Exception {
        // A direct Client-port connect; index 6 of its answer lists the views, display first.
        Vector views = new HTTPCallClient(server.url(), "GeoShop", "Client", 0, 0).execute(args("shop", "shop"));
        assertEquals(null, ((Hashtable) ((Vector) views.get(6)).get(0)).get("display_name"));
        Path view = server.root.resolve("user/views/display.vi");
        // display_name is inserted just before the name line of display.vi.
        Files.writeString(view, Files.readString(view).replace("\"name\" \"display\"", "\"display_name\" \"Parcels\"\n\"name\" \"display\""));
        Object name = null;
        for (int i = 0; i < 50 && name == null; i++) {
            Thread.sleep(200);
            // Closes the previous session before connecting again, since shop may hold one session
            // only; the new connect answer shows the view as the server now has it.
            new HTTPCallClient(server.url(), "GeoShop", "Client", 1, (Integer) views.get(0)).execute(args());
            views = new HTTPCallClient(server.url(), "GeoShop", "Client", 0, 0).execute(args("shop", "shop"));
            name = ((Hashtable) ((Vector) views.get(6)).get(0)).get("display_name");
        }
        assertEquals("Parcels", name);
    }

    /**
     * Builds the argument Vector for the calls made without the Upload helper.
     */
    static Vector args(Object... values) {
        Vector arguments = new Vector();
        for (Object a : values) arguments.add(a);
        return arguments;
    }

    @Test
    void portalJobsSendFilesToThePortalPort() throws Exception {
        ExampleServer portal = new ExampleServer(dir.resolve("portal"));
        // ON_PORTAL_UPLOAD names the script the portal runs for a portal upload; the line it
        // writes to data/temp/onportalupload.log is checked below.
        portal.setOption("GeoShopServer", "ON_PORTAL_UPLOAD", "portal_upload");
        // Both servers get the same installer as the shared server: the file comes from
        // installer's upload folder on the shop, and the shop logs in to the portal as installer.
        Files.writeString(portal.root.resolve("user/users/installer.usr"),
            Files.readString(server.root.resolve("user/users/installer.usr")));
        ExampleServer shop = new ExampleServer(dir.resolve("portalclient"));
        shop.setOption("GeoShopServer", "LOADER_INTERVAL", "1");
        shop.setOption("PortalServer", "SERVER", portal.url());
        shop.setOption("PortalServer", "USER", "installer");
        shop.setOption("PortalServer", "PASSWORD", "installer");
        // MODEL_demo set to idx makes the shop send idx files of model demo to the portal.
        shop.setOption("PortalServer", "MODEL_demo", "idx");
        Files.writeString(shop.root.resolve("user/users/installer.usr"),
            Files.readString(server.root.resolve("user/users/installer.usr")));
        try {
            portal.start();
            shop.start();
            portal.awaitStarted();
            shop.awaitStarted();
            Path staging = dir.resolve("staging4");
            new GeoIndexWriter().polygon(4, 0x0000ff, "parcel", "/parcel?id=4", 10, 10, 20, 10, 20, 20, 10, 20, 10, 10)
                .write(staging, "parcels", "demo", "demo4");
            Files.createDirectories(shop.root.resolve("data/upload/installer"));
            Files.copy(staging.resolve("pool/demo/demo4.idx"), shop.root.resolve("data/upload/installer/demo4.idx"));
            // The index reaches the portal's pool, not only the shop's.
            await(portal.root.resolve("data/pool/demo/demo4.idx"));
            assertTrue(Files.readString(portal.root.resolve("data/temp/onportalupload.log"))
                .contains("portal upload of demo4.idx by installer"));
        } finally {
            shop.stop();
            portal.stop();
        }
    }

    @Test
    void storedJobsRunAfterARestart() throws Exception {
        ExampleServer shop = new ExampleServer(dir.resolve("restart"));
        // With JOBQUEUE off the loader adds the job but it does not run, so the model file is
        // still missing when the server stops.
        shop.setOption("GeoShopServer", "JOBQUEUE", "OFF");
        shop.setOption("GeoShopServer", "LOADER_INTERVAL", "1");
        try {
            shop.start();
            shop.awaitStarted();
            Files.createDirectories(shop.root.resolve("data/upload/shop"));
            Files.writeString(shop.root.resolve("data/upload/shop/demo.txt"), "about the demo model");
            shop.awaitLog("adding job 1");
            // TERMINATE on standard input stops the server; the flush delivers the line and
            // waitFor holds until the process has ended.
            shop.process.getOutputStream().write("TERMINATE\n".getBytes());
            shop.process.getOutputStream().flush();
            shop.process.waitFor();
            assertTrue(Files.notExists(shop.root.resolve("user/models/demo.txt")));

            // Restarted with the queue on, the stored job 1 runs and installs demo.txt.
            shop.setOption("GeoShopServer", "JOBQUEUE", "ON");
            shop.start();
            shop.awaitLog("job 1 done.");
            assertEquals("about the demo model", Files.readString(shop.root.resolve("user/models/demo.txt")));
        } finally {
            shop.stop();
        }
    }
}
