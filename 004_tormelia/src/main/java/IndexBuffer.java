import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A block of an index file, read at once from the current file position: ints and doubles
 * in Java's big-endian order, strings as an int length and that many bytes (IndexUtil).
 */
public class IndexBuffer {
    private DataInputStream in;

    public IndexBuffer(RandomAccessFile f, int length) throws IOException {
        byte[] block = new byte[length];
        f.readFully(block);
        in = new DataInputStream(new ByteArrayInputStream(block));
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public double readDouble() throws IOException {
        return in.readDouble();
    }

    public String readString() throws IOException {
        return IndexUtil.readString(in);
    }
}
