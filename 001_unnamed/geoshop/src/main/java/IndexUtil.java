/*
 * Helpers for reading an int-length-prefixed byte string and testing two axis-aligned boxes for
 * overlap.
 */
import java.io.DataInput;
import java.io.IOException;

public class IndexUtil {
    public static String readString(DataInput f) throws IOException {
        int size = f.readInt();
        byte[] buffer = new byte[size];

        f.readFully(buffer, 0, size);
        return new String(buffer, 0);
    }

    public static boolean boxOverlap(double x1, double y1, double x2, double y2,
                                     double xx1, double yy1, double xx2, double yy2) {
        // Comparisons are strict, so boxes that only touch do not overlap: (0,0,1,1) and (1,0,2,1)
        // fail at x2 <= xx1.
        if (x1 >= xx2) return false;
        if (x2 <= xx1) return false;
        if (y1 >= yy2) return false;
        if (y2 <= yy1) return false;
        return true;
    }
}
