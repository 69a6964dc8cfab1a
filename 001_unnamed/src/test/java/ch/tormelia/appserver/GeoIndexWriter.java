/*
 * Each add method serializes one object with DataOutputStream into its own byte array and widens
 * the bounding box through point. write then lays out a header, one square grid cell over that
 * box, an offset table and the objects, and saves the bytes as both a layer .geo file and a pool
 * .idx file. All objects must be added before write, which reads the final bounds.
 */
package ch.tormelia.appserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes a .geo index in the format that Index reads, one grid cell over the
 * whole index rectangle, every object visible at every scale.
 */
public class GeoIndexWriter {
    private final List<byte[]> objects = new ArrayList<>();
    private double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    /**
     * Writes the common object prefix (type code, id, colour, the double 1.0, then class and URL
     * as length-prefixed strings); the caller appends the type-specific part to the same stream.
     */
    private DataOutputStream object(int type, int id, int rgb, String oclass, String url, ByteArrayOutputStream b) throws IOException {
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(type);
        o.writeInt(id);
        o.writeInt(rgb);
        o.writeDouble(1.0);
        writeString(o, oclass);
        writeString(o, url);
        return o;
    }

    private static void writeString(DataOutputStream o, String s) throws IOException {
        // The length prefix counts bytes, not chars, and characters outside Latin-1 are replaced
        // when encoded.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        o.writeInt(b.length);
        o.write(b);
    }

    private void point(DataOutputStream o, double x, double y) throws IOException {
        o.writeDouble(x);
        o.writeDouble(y);
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    /**
     * xy holds x,y pairs and must have an even length, or the loop reads past its end; the point
     * count comes before the points and a 0 after them.
     */
    public GeoIndexWriter polygon(int id, int rgb, String oclass, String url, double... xy) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = object(6, id, rgb, oclass, url, b);
        o.writeInt(xy.length / 2);
        for (int i = 0; i < xy.length; i += 2) point(o, xy[i], xy[i + 1]);
        o.writeInt(0);
        objects.add(b.toByteArray());
        return this;
    }

    public GeoIndexWriter polyline(int id, int rgb, double width, double... xy) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = object(5, id, rgb, "road", "/road?id=" + id, b);
        // Unlike polygon, the 0 and the width come before the point count.
        o.writeInt(0);
        o.writeDouble(width);
        o.writeInt(xy.length / 2);
        for (int i = 0; i < xy.length; i += 2) point(o, xy[i], xy[i + 1]);
        objects.add(b.toByteArray());
        return this;
    }

    public GeoIndexWriter text(int id, String text, double x, double y) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = object(4, id, 0, "label", "/label?id=" + id, b);
        writeString(o, text);
        writeString(o, "Arial");
        o.writeDouble(10);
        o.writeDouble(0);
        o.writeDouble(1);
        o.writeInt(22);
        point(o, x, y);
        o.writeDouble(0);
        objects.add(b.toByteArray());
        return this;
    }

    public GeoIndexWriter pointRate(int id, double x, double y) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = object(8, id, 0x0000ff, "point", "/point?id=" + id, b);
        point(o, x, y);
        objects.add(b.toByteArray());
        return this;
    }

    /**
     * Writes layers/LAYER/MODEL/NAME_1.geo under data, and the pool's data index
     * pool/MODEL/NAME.idx (the same header) with its data file NAME.itf.
     */
    public void write(Path data, String layer, String model, String name) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.writeInt(1);
        h.writeInt(1);
        h.writeInt(0); // the cell offset, set below
        writeString(h, name + ".itf");
        writeString(h, model);
        writeString(h, "Parcels");
        h.writeDouble(minX);
        h.writeDouble(minY);
        h.writeDouble(maxX);
        h.writeDouble(maxY);
        h.writeInt(objects.size());
        h.writeDouble(0);
        h.writeDouble(1e15);
        // The cell is a square whose side is the larger extent plus 1, starting at the lower-left
        // corner: for points (0,0) and (10,4) the size is 11 and the cell runs from (0,0) to
        // (11,11), and a single point still gets size 1.
        double size = Math.max(maxX - minX, maxY - minY) + 1;
        h.writeDouble(size);
        h.writeDouble(minX);
        h.writeDouble(minY);
        h.writeDouble(minX + size);
        h.writeDouble(minY + size);
        // The header ends here, where the cell begins: 123 fixed bytes plus the two name lengths,
        // so name "p" and model "m" give 123 + 5 + 1 = 129.
        int cell = head.size();
        // Each offset-table entry takes 20 bytes (an int and two doubles) after the 4-byte count,
        // so with two objects the first object's length prefix sits at 129 + 4 + 40 = 173.
        int pos = cell + 4 + 20 * objects.size();
        h.writeInt(objects.size());
        for (byte[] o : objects) {
            h.writeInt(pos);
            h.writeDouble(0);
            h.writeDouble(1e15);
            // The next object starts after this one's 4-byte length and its bytes.
            pos += 4 + o.length;
        }
        for (byte[] o : objects) {
            h.writeInt(o.length);
            h.write(o);
        }
        byte[] file = head.toByteArray();
        // Stored big-endian, as writeInt stores it, into bytes 8 to 11, where the placeholder 0
        // went.
        file[8] = (byte) (cell >> 24);
        file[9] = (byte) (cell >> 16);
        file[10] = (byte) (cell >> 8);
        file[11] = (byte) cell;
        Path geo = data.resolve("layers/" + layer + "/" + model + "/" + name + "_1.geo");
        Files.createDirectories(geo.getParent());
        Files.write(geo, file);
        Path idx = data.resolve("pool/" + model + "/" + name + ".idx");
        Files.createDirectories(idx.getParent());
        Files.write(idx, file);
        Files.writeString(data.resolve("pool/" + model + "/" + name + ".itf"), "MODL " + model + "\r\n");
    }
}
