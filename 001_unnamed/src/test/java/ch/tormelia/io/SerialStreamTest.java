/*
 * Tests the text serialization, where SerialOutputStream writes objects as text and
 * SerialInputStream reads them back. Example files under ../example must come back byte for byte
 * after a load and save. Values of each supported type must survive a write and read. Plain text
 * and missing files load as null, and the token reader can push one token back and skip objects of
 * unknown types.
 */
package ch.tormelia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.tormelia.geoshop.server.IServerUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerialStreamTest {
    @TempDir
    Path dir;

    private String roundTrip(String file) throws Exception {
        // The path is relative to the working directory, so the tests must run with ../example
        // reachable from it.
        Path example = Paths.get("../example", file);
        Object o = SerialInputStream.loadObject(example.toString());
        Path copy = dir.resolve(example.getFileName());
        assertTrue(SerialOutputStream.saveObject(copy.toString(), o));
        // Equal text shows that saving writes the same layout and order as the example file.
        assertEquals(Files.readString(example), Files.readString(copy));
        return Files.readString(copy);
    }

    @Test
    void exampleFilesComeBackAsTheSameText() throws Exception {
        roundTrip("system/options/appserver.opt");
        roundTrip("system/services/services.srv");
        roundTrip("user/users/Administrator.usr");
        // Loading the user file again checks that the fields are read into a usable object, not
        // only copied as text.
        IServerUser admin = (IServerUser) SerialInputStream.loadObject("../example/user/users/Administrator.usr");
        assertEquals("admin", admin.getPassword());
        assertTrue(admin.hasAdminPrivilege());
    }

    @Test
    void valuesOfEveryTypeRoundTrip() {
        Hashtable inner = new Hashtable();
        // The string holds a quote, a backslash, a newline, a tab, a non-ASCII letter and a brace,
        // all of which the writer must escape or keep intact.
        inner.put("text", "a \"quoted\" back\\slash\nline\ttab é {");
        inner.put("long", Long.valueOf(-7));
        inner.put("double", Double.valueOf(1.5e10));
        inner.put("flag", Boolean.FALSE);
        inner.put("bytes", new byte[] {0, -1, 2});
        Vector v = new Vector();
        v.add(Integer.valueOf(42));
        v.add(null);
        v.add(inner);
        v.add(new Vector());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SerialOutputStream so = new SerialOutputStream(out);
        so.write(v);
        // A null written on its own reads back as null, and reading past the end also gives null,
        // so the return value alone cannot tell them apart.
        so.write(null);
        so.write("last");
        SerialInputStream si = new SerialInputStream(new ByteArrayInputStream(out.toByteArray()));
        Vector back = (Vector) si.read();
        assertNull(si.read());
        assertEquals("last", si.read());
        assertNull(si.read());

        // Each number comes back in the type it was written with: Integer 42, Long -7 and Double
        // 1.5e10.
        assertEquals(42, back.get(0));
        assertNull(back.get(1));
        Hashtable h = (Hashtable) back.get(2);
        assertEquals(inner.get("text"), h.get("text"));
        assertEquals(-7L, h.get("long"));
        assertEquals(1.5e10, h.get("double"));
        assertEquals(Boolean.FALSE, h.get("flag"));
        assertArrayEquals(new byte[] {0, -1, 2}, (byte[]) h.get("bytes"));
        assertEquals(new Vector(), back.get(3));
    }

    @Test
    void plainTextAndMissingFilesLoadAsNull() throws Exception {
        Path frm = dir.resolve("dxf.frm");
        Files.writeString(frm, "dxf\r\ndxf2geo\r\n");
        // A text file that is not in the serial format loads as null, as does a path that does not
        // exist.
        assertNull(SerialInputStream.loadObject(frm.toString()));
        assertNull(SerialInputStream.loadObject(dir.resolve("none").toString()));
    }

    @Test
    void tokensCanBeReadAgainAndUnknownObjectsAreSkipped() {
        // The object of unknown type, with its nested list, is skipped as a whole: the first read
        // gives null and the next one the string after it.
        String text = "Unknown.Tag{\nname \"x\"\nlist [\n1\n]\n}\n\"after\"\nkey 5\n";
        SerialInputStream si = new SerialInputStream(new ByteArrayInputStream(text.getBytes()));
        assertNull(si.read());
        assertEquals("after", si.read());
        assertEquals("key", si.readNextToken());
        // Pushes back the last token, so the next readNextToken returns key again.
        si.reReadNextToken();
        assertEquals("key", si.readNextToken());
        // With key consumed as a token, read parses the following 5 as an Integer.
        assertEquals(5, si.read());
    }
}
