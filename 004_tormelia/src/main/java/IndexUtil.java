/*
 * Helpers for Index: a strict rectangle-overlap test and a reader for length-prefixed byte
 * strings.
 */
import java.io.DataInput;
import java.io.IOException;

public class IndexUtil {
    public static boolean boxOverlap(double x1, double y1, 
            double x2, double y2, 
            double xx1, double yy1, 
            double xx2, double yy2) 
    {
        // Boxes that only touch don't overlap: X 0..10 against 10..20 gives false.
        if (x1>=xx2) return false;
        if (x2<=xx1) return false;
        if (y1>=yy2) return false;
        if (y2<=yy1) return false;
        return true;
    }
    public static String readString(DataInput f) throws IOException {
        int size = f.readInt();
        byte[] buffer=new byte[size];
        f.readFully(buffer, 0, size);
        // Each byte becomes one char whose high byte is zero.
        return new String(buffer,0);
    }
}
