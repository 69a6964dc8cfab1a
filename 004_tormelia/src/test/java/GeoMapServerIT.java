/*
 * Tests the map module through its client sessions against a running example server. start writes
 * a small index of a polygon, a road, a text and a point before the server comes up. The tests
 * then ask for images, links, the fit range, index mounting and prices. ImageSession and
 * VectorSession each take the server's URL, and the selection helper fixes a range and the one
 * layer. The mount test adds and later deletes its own files, while the other tests share the
 * starting index.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.appserver.ExampleServer;
import ch.tormelia.appserver.GeoIndexWriter;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.geomap.vector.VectorSession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GeoMapServer module, loaded from GeoMapServer.jar, on a small index of layer "parcels",
 * model "demo": a red square parcel (id 1) at 100..200, a road, a label and a point.
 */
class GeoMapServerIT {
    @TempDir
    static Path dir;
    static ExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new ExampleServer(dir.resolve("geomap"));
        // Written before the server starts so the index is in place when it comes up; the
        // polygon's last point repeats its first point to close the square.
        new GeoIndexWriter()
            .polygon(1, 0xff0000, "parcel", "/parcel?id=1", 100, 100, 200, 100, 200, 200, 100, 200, 100, 100)
            .polyline(2, 0x00ff00, 2, 300, 100, 300, 300)
            .text(3, "Nord", 150, 250)
            .pointRate(4, 400, 400)
            .write(server.root.resolve("data"), "parcels", "demo", "demo");
        server.start();
        server.awaitStarted();
        assertTrue(server.log().contains("GeoMap (module=GeoMapServer)"), server.log());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static IServerSelection selection(double x1, double y1, double x2, double y2) {
        IServerSelection sel = new IServerSelection();
        sel.setRange(x1, y1, x2, y2);
        Vector layers = new Vector();
        layers.add("parcels");
        sel.setParams(layers);
        return sel;
    }

    /**
     * Asks for a 200 by 200 picture of the layer in the given format; the answer holds the image
     * bytes, the file extension, and a flag the tests expect to be true only when objects lie in
     * the range.
     */
    private static Vector image(IServerSelection sel, String format) throws Exception {
        Hashtable ips = new Hashtable();
        ips.put("image_format", format);
        Hashtable layer = new Hashtable();
        layer.put("name", "parcels");
        Vector layers = new Vector();
        layers.add(layer);
        return new ImageSession(server.url()).getImage(sel, 200, 200, ips, new Hashtable(), layers);
    }

    @Test
    void getImageDrawsTheObjectsInEachFormat() throws Exception {
        // Each pair is the requested format and the extension expected back; tiff and geotiff both
        // come back as tif.
        String[][] formats = {{"gif", "gif"}, {"jpg", "jpg"}, {"png", "png"}, {"tiff", "tif"}, {"geotiff", "tif"}};
        for (String[] f : formats) {
            String format = f[1];
            Vector answer = image(selection(0, 0, 400, 400), f[0]);
            assertEquals(format, answer.get(1));
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream((byte[]) answer.get(0)));
            assertEquals(200, picture.getWidth(), format);
            assertEquals(200, picture.getHeight(), format);
            // the parcel's middle (150/150) is at pixel 75/125 (y grows down)
            int parcel = picture.getRGB(75, 125);
            // The range 0..400 spans 200 pixels at 2 units per pixel, so 150/150 maps to x 150/2 =
            // 75 and y 200 - 150/2 = 125. Bounds on red and green are used instead of an exact
            // value so that lossy jpg still passes; pixel 20/20 is range point 40/360, where
            // nothing lies.
            assertTrue(((parcel >> 16) & 0xff) > 200 && ((parcel >> 8) & 0xff) < 60, format + " " + Integer.toHexString(parcel));
            assertEquals(0xffffff, picture.getRGB(20, 20) & 0xffffff, format);
            assertEquals(Boolean.TRUE, answer.get(2), format);
        }
        // The range 600..900 holds no object, so apart from the corner texts the picture must be
        // white and the flag false.
        Vector empty = image(selection(600, 600, 900, 900), "png");
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream((byte[]) empty.get(0)));
        // white but for the coordinates and extents in two corners
        for (int x = 0; x < 200; x += 10)
            for (int y = 20; y < 180; y += 10)
                assertEquals(0xffffff, picture.getRGB(x, y) & 0xffffff);
        assertEquals(Boolean.FALSE, empty.get(2));
    }

    @Test
    void linksAreFoundInsideObjectsOnly() throws Exception {
        VectorSession vector = new VectorSession(server.url());
        IServerSelection sel = selection(0, 0, 400, 400);
        // 150/150 lies inside the parcel square and 50/50 outside it, where an empty string comes
        // back.
        assertEquals("/parcel?id=1", vector.getFirstLink(sel, 150, 150, "parcel"));
        assertEquals("", vector.getFirstLink(sel, 50, 50, "parcel"));
        Vector links = vector.getAllLinks(sel, 150, 150);
        assertEquals(1, links.size());
        Hashtable link = (Hashtable) links.get(0);
        assertEquals("parcel", link.get("class"));
        // The id comes back as a Long, so it is compared with 1L.
        assertEquals(1L, link.get("id"));
        assertEquals("/parcel?id=1", link.get("link"));
        // 350/50 is off the parcel and below the road's start, since the road runs at x 300 from y
        // 100 to y 300.
        assertEquals(0, vector.getAllLinks(sel, 350, 50).size());
    }

    @Test
    void fitRangeIsTheBoxOfTheLayer() throws Exception {
        Vector layers = new Vector();
        layers.add("parcels");
        // The box runs from the parcel's corner at 100/100 to the point at 400/400 and covers all
        // four objects.
        assertEquals("[100.0, 100.0, 400.0, 400.0]", new VectorSession(server.url()).getFitRange(layers).toString());
    }

    @Test
    void dismountMountAndDeleteChangeWhatIsSeen() throws Exception {
        Path other = dir.resolve("other");
        new GeoIndexWriter().polygon(7, 0x0000ff, "parcel", "/parcel?id=7", 500, 500, 600, 500, 600, 600, 500, 600, 500, 500)
            .write(other, "parcels", "demo", "extra");
        // The second index is built in another directory and only its files are copied in, so the
        // running server does not show it until it is mounted.
        Path geo = server.root.resolve("data/layers/parcels/demo/extra_1.geo");
        Files.copy(other.resolve("layers/parcels/demo/extra_1.geo"), geo);
        Files.copy(other.resolve("pool/demo/extra.idx"), server.root.resolve("data/pool/demo/extra.idx"));
        VectorSession vector = new VectorSession(server.url());
        IServerSelection sel = selection(400, 400, 700, 700);

        // Parcel 7 at 500..600 must be invisible before mounting, appear after mounting, and
        // disappear again after dismounting.
        assertEquals("", vector.getFirstLink(sel, 550, 550, "parcel"));
        vector.mountIndexes("demo", "extra.itf");
        assertEquals("/parcel?id=7", vector.getFirstLink(sel, 550, 550, "parcel"));
        vector.dismountIndexes("demo", "extra.itf");
        assertEquals("", vector.getFirstLink(sel, 550, 550, "parcel"));
        vector.mountIndexes("demo", "extra.itf");
        // the same data file of another model in the layer is an index of its own
        new GeoIndexWriter().polygon(8, 0x0000ff, "parcel", "/parcel?id=8", 800, 800, 900, 800, 900, 900, 800, 900, 800, 800)
            .write(other, "parcels", "other", "extra");
        // For model other only the data file is copied, with no pool file.
        Files.createDirectories(server.root.resolve("data/layers/parcels/other"));
        Files.copy(other.resolve("layers/parcels/other/extra_1.geo"), server.root.resolve("data/layers/parcels/other/extra_1.geo"));
        vector.mountIndexes("other", "extra.itf");
        assertEquals("/parcel?id=8", vector.getFirstLink(selection(700, 700, 1000, 1000), 850, 850, "parcel"));
        // Deleting both indexes hides parcel 7 again and removes the data file that was copied
        // into the demo layer.
        vector.deleteIndexes("other", "extra.itf");
        vector.deleteIndexes("demo", "extra.itf");
        assertEquals("", vector.getFirstLink(sel, 550, 550, "parcel"));
        assertFalse(Files.exists(geo));
    }

    @Test
    void calculatePriceRunsThePriceScript() throws Exception {
        // A serialized order for a 10 by 10 range, where %s takes the optional price_function
        // line.
        String order = "ORDER{\nuser \"shop\"\nproduct PRODUCT{\nname \"plan\"\nminX 0.0D\nminY 0.0D\nmaxX 10.0D\nmaxY 10.0D\n"
            + "models [\n]\nparams {\n}\n%s}\n}\n";
        IServerOrder priced = (IServerOrder) new SerialInputStream(new ByteArrayInputStream(
            String.format(order, "price_function \"price\"\n").getBytes())).read();
        Vector result = new VectorSession(server.url()).calculatePrice(priced);
        Vector info = (Vector) result.get(0);
        // The priced result holds the amount and the currency first, then a table that includes an
        // area entry.
        assertEquals(100.0, info.get(0));
        assertEquals("SFr", info.get(1));
        assertTrue(((Hashtable) result.get(1)).containsKey("area"), result.toString());

        IServerOrder free = (IServerOrder) new SerialInputStream(new ByteArrayInputStream(
            String.format(order, "").getBytes())).read();
        // Without a price function, the result is an amount of 0.0, the currency and an error
        // text.
        assertEquals("[0.0, SFr, error in price function]", new VectorSession(server.url()).calculatePrice(free).toString());
    }
}
