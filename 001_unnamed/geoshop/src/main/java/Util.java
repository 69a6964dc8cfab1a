import java.util.Enumeration;
import java.util.Hashtable;

public class Util {
  /**
   * Puts all entries of source into target; a null source adds nothing.
   */
  public static void mergeHashtables(Hashtable target, Hashtable source) {
    if (source == null) return;
    Enumeration e = source.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      target.put(key, source.get(key));
    }
  }
}
