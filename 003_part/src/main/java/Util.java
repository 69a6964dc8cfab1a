import java.net.URLDecoder;
import java.util.Vector;

/**
 * String helpers of the panels.
 */
public class Util {
	private static Vector lines;

	/**
	 * The lines of a text, one a call: the first with first=true, then null at the end.
	 */
	public static String StringGetLine(boolean first, String text) {
		if (first) lines = StringParseValues(text, "\n");
		if (lines.isEmpty()) return null;
		return (String) lines.remove(0);
	}

	/** A coordinate to the centimetre. */
	public static String realToStringbyMeasureAccuracy(double value) {
		return String.format(java.util.Locale.ROOT, "%.2f", value);
	}

	/** Every occurrence of what replaced by by. */
	public static String StringReplace(String text, String what, String by) {
		if (text == null || what == null || by == null) return text;
		return text.replace(what, by);
	}

	/** The parts of a text between separators. */
	public static Vector StringParseValues(String text, String separator) {
		Vector values = new Vector();
		int start = 0;
		for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
			values.addElement(text.substring(start, i));
			start = i + separator.length();
		}
		values.addElement(text.substring(start));
		return values;
	}

	public static String URLDecoder(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}
}
