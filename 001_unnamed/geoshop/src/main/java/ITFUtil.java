/*
 * Reads .itf text files line by line through FileUtil.readln and turns them into whitespace-split
 * token vectors or into record tables keyed LABEL, MODEL, TOPIC, TABLE, OBJID and VALUES. A caller
 * first calls open, which skips the header up to the line starting with "////", then calls
 * readObject repeatedly until it returns null, and finally calls close. readObject keeps its
 * result table and a one-line lookahead in static fields, so the model, topic and table from
 * earlier lines carry over into later records and only one stream can be read at a time. getModel
 * is a separate one-pass scan for the MODL line.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Klasse fuer einfaches read von *.itf Dateien.
*/


public class ITFUtil {

/**
 * Single result table that every readObject call fills and returns, so callers get the same
 * instance each time and its contents change on the next call; open resets it to null.
 */
static private Hashtable readObject = null;
/**
 * Line already read ahead after an OBJE or CONT record that turned out not to continue; the next
 * loop pass or readObject call processes it before reading the stream again.
 */
static private Vector readObjectVector = null;



public static String getModel(String fname) {

	try {

	FileInputStream f = new FileInputStream(new File(fname));
	String buffer = null;
	String model = "";

	while ((buffer = FileUtil.readln(f)) != null) {
    	if (buffer.length() < 4) {
			continue;
		}
		if (buffer.substring(0, 4).compareTo("MODL") == 0) {
			// Position 5 skips the four-letter label and one separator, so "MODL Base" gives
			// "Base"; if no MODL line exists or reading fails, the result is an empty string.
			model = buffer.substring(5).trim();
      		break;
		}
	}
	f.close();
	return model;

	} catch (Exception e) {return "";}
}



/**
* Freigabe der Inputressourcen.
*/

static public void close(FileInputStream f) {
	try {
	f.close();
	} catch (Exception e) {}
}



/**
* Oeffnet eine ITF-Datei zum nachfolgenden Read.
*/


public static FileInputStream open(String fname) {

	try {

	readObject = null;
	readObjectVector = null;

	/* Input-File oeffnen */

	FileInputStream f = new FileInputStream(new File(fname));
	String buffer = null;

	/* Model-Header behandeln*/

	if (f != null)
	{
		/* Beginn der Daten suchen */

		while ((buffer = FileUtil.readln(f)) != null) {
   		// Only a line beginning with "////" ends the skip; without one the stream is left at end
   		// of file and the first read returns null.
   		if (buffer.indexOf("////") == 0) break;
		}
	}
	return f;

	} catch (Exception e) {return null;}
}


public static String readLineString(FileInputStream f) {
	try {
	return FileUtil.readln(f);
	} catch (Exception e) {return null;}
}



/**
* Parsed den uebergebenen Inputstream pro Aufruf in einen Vektor mit den
* definierten Elemente der ILI-Notation.
*
* @return Vektor mit je einem String pro Element.
*/

public static Vector readLineVector(FileInputStream f) {

	try {

	/* Zeile einlesen */

	String buffer = FileUtil.readln(f);
	// End of file gives null, while a blank line gives an empty vector because StringTokenizer
	// splits on its default whitespace set.
	if (buffer == null) {
		return null;
	}

	/* und sofort nach Tokens (Leerzeichen) splitten */

	StringTokenizer t = new StringTokenizer(buffer);

	/* und Vektor rekonstruieren */

	Vector v = new Vector(0);
	while (t.hasMoreElements()) {
   	v.addElement(t.nextElement());
	}
	return v;

	} catch (Exception e) {return null;}
}



/**
* Parsed den uebergebenen Inputstream pro Aufruf in ein Object mit den
* definierten Elemente der ILI-Notation. Wenn das Objectend erreicht ist
* wir ein neuer Aufruf der Methode benoetigt, um die naechsten Daten
* aus dem Stream zu parsen.
*
* @return Datenobjekt aus Header und Inhalt der ILI-Datei
*/

public static Hashtable readObject(FileInputStream f) {

	try {

	String geom = null;

	if (readObject == null) {
   	readObject = new Hashtable(10);
	}
	Vector v = null;
	String str = null;
	String value;
	String label;
	Enumeration e;

	// Loops only while a record spans several lines: OBJE and CONT continue when the lookahead
	// line is CONT or STPT, and STPT, LIPT and ARCP continue until ELIN; every other label leaves
	// through the break at the end.
	while (true) {

	if (readObjectVector != null) {
   	v = readObjectVector;
		readObjectVector = null;
	} else {
   	v = readLineVector(f);
	}

	if (v == null) {
   	return null;
	}

	e = v.elements();
	// A blank line ends reading just like end of file, because null is returned.
	if (e.hasMoreElements() == false) return null;
	label = (String) e.nextElement();
	str = label;

	if (str == null) {
		return null;
	}

	if (str.compareTo("MTID") == 0) {
		if (e.hasMoreElements() == false) return null;
   	v.remove(0);
		readObject.put("LABEL", str);
		readObject.put("MODEL", new String());
		readObject.put("TOPIC", new String());
		readObject.put("TABLE", new String());
		readObject.put("OBJID", new String());
		readObject.put("VALUES", v);
	}

	/* Model-Definition erkannt */

	else if (str.compareTo("MODL") == 0) {
		if (e.hasMoreElements() == false) return null;
		readObject.put("LABEL", str);
		readObject.put("MODEL", e.nextElement());
		readObject.put("TOPIC", new String());
		readObject.put("TABLE", new String());
		readObject.put("OBJID", new String());
		readObject.put("VALUES", new Vector());
	}

	/* Ende des Model erkannt */

	else if (str.compareTo("EMOD") == 0) {
		// End labels clear only the levels below them, so EMOD keeps MODEL, ETOP keeps MODEL and
		// TOPIC, and ETAB keeps TABLE for the following records.
		readObject.put("LABEL", str);
		readObject.put("TOPIC", new String());
		readObject.put("TABLE", new String());
		readObject.put("OBJID", new String());
		readObject.put("VALUES", new Vector());
	}

	/* Topic-Beginn erkannt */

	else if (str.compareTo("TOPI") == 0) {
		readObject.put("LABEL", str);
		// A TOPI line without a name makes nextElement throw, and the outer catch turns that into
		// null.
		readObject.put("TOPIC", e.nextElement());
		readObject.put("TABLE", new String());
		readObject.put("OBJID", new String());
		readObject.put("VALUES", new Vector());
	}

	/* Topic-Ende erkannt */

 	else if (str.compareTo("ETOP") == 0) {
		readObject.put("LABEL", str);
		readObject.put("TABLE", new String());
		readObject.put("OBJID", new String());
		readObject.put("VALUES", new Vector());
 	}

   /* Tabellen-Definition erkannt */

 	else if (str.compareTo("TABL") == 0) {
		if (e.hasMoreElements() == false) return null;
		readObject.put("LABEL", str);
		readObject.put("TABLE", e.nextElement());
		readObject.put("OBJID", new String());
		readObject.put("VALUES", new Vector());
 	}

   /* Ende der Tabelle erkannt */

 	else if (str.compareTo("ETAB") == 0) {
		readObject.put("LABEL", str);
		readObject.put("OBJID", new String());
		readObject.put("VALUES", new Vector());
 	}

   /* Daten-Objekt Beginn erkannt */

 	else if (str.compareTo("OBJE") == 0) {
		if (e.hasMoreElements() == false) return null;
		readObject.put("LABEL", str);
		readObject.put("OBJID", (String) e.nextElement());
   	// Drops the label and object id so that VALUES holds only attribute tokens, and a trailing "/"
   	// is dropped too; "OBJE 12 A B /" gives OBJID 12 and VALUES [A, B].
   	v.remove(0);
   	v.remove(0);
		value = v.size() > 0 ? (String) v.elementAt(v.size() - 1) : null;
		if (value != null)
		{
			if (value.compareTo("/") == 0) {
   	   	v.remove(v.size() - 1);
			}
		}
		readObject.put("VALUES", v);

  		// Reads one line ahead to decide whether the object goes on; the line is kept in
  		// readObjectVector either way, so the continue or the next call picks it up.
  		v = readLineVector(f);
 	 	readObjectVector = v;

		if (v == null) {
      	return readObject;
		}

		e = v.elements();
		if (e.hasMoreElements() == false) {
      	return readObject;
		}
		label = (String) e.nextElement();
		if (label == null) {
      	return readObject;
		}

		if ((label.compareTo("CONT") != 0) &&
        	 (label.compareTo("STPT") != 0)) {
      	return readObject;
		}
		// the object goes on in the next line
		continue;
 	}

   /* Daten-Objekt Fortsetzung erkannt */

 	else if (str.compareTo("CONT") == 0) {
		if (e.hasMoreElements() == false) return readObject;
   	v.remove(0);
   	value = (String) v.elementAt(v.size() - 1);
		if (value != null) {
			if (value.compareTo("/") == 0) {
   	   	v.remove(v.size() - 1);
			}
		}

   	// Appends the continuation tokens to the VALUES vector already stored for the object, which is
   	// the same vector the caller holds.
   	Vector v2 = v;
   	v = (Vector) readObject.get("VALUES");
		e = v2.elements();
		while (e.hasMoreElements()) {
   	   v.addElement(e.nextElement());
		}
		readObject.put("VALUES", v);

  		v = readLineVector(f);
 	 	readObjectVector = v;

		if (v == null) {
      	return readObject;
		}

		e = v.elements();
		if (e.hasMoreElements() == false) {
      	return readObject;
		}
		label = (String) e.nextElement();
		if (label == null) {
      	return readObject;
		}

		if ((label.compareTo("CONT") != 0) &&
        	 (label.compareTo("STPT") != 0)) {
      	return readObject;
		}
		// the object goes on in the next line
		continue;
 	}

   /* Polylinien-Startpunkt erkannt */

 	else if (str.compareTo("STPT") == 0) {
		// geom is local to this call, so a polyline from STPT to ELIN has to be read within one
		// call, which the continue statements ensure.
		value = "";
		if (e.hasMoreElements()) {
   		value = (String) e.nextElement();
		}
		if (e.hasMoreElements()) {
   		value += ", " + (String) e.nextElement();
		}
		if (e.hasMoreElements()) {
   		value += ", " + (String) e.nextElement();
		}
		geom = value;
		continue;
 	}

   /* Polylinien-Punkt erkannt */

 	else if (str.compareTo("LIPT") == 0) {
		value = "";
		if (e.hasMoreElements()) {
   		value = (String) e.nextElement();
		}
		if (e.hasMoreElements()) {
   		value += ", " + (String) e.nextElement();
		}
		if (e.hasMoreElements()) {
   		value += ", " + (String) e.nextElement();
		}
		// Points that come before any STPT are dropped because geom is still null.
		if (geom != null) {
   		geom += ", " + value;
		}
		continue;
 	}

   /* Kreisbogen-Punkt erkannt */

 	else if (str.compareTo("ARCP") == 0) {
		value = "";
		if (e.hasMoreElements()) {
   		value = (String) e.nextElement();
		}
		if (e.hasMoreElements()) {
   		value += ", " + (String) e.nextElement();
		}
		if (e.hasMoreElements()) {
   		value += ", " + (String) e.nextElement();
		}
		if (geom != null) {
   		geom += ", " + value;
		}
		continue;
 	}

   /* Polylinien-Ende erkannt */

 	else if (str.compareTo("ELIN") == 0) {
		// "STPT 1 2", "LIPT 3 4", then "ELIN" appends the single string "1, 2, 3, 4" to VALUES,
		// and the break then returns the object.
		if (geom != null) {
   		v = (Vector) readObject.get("VALUES");
   		v.addElement((Object) geom);
   		readObject.put("VALUES", v);
   		geom = null;
		}
 	}

   /* Unbekanntes Signal im Inputstream */

 	else {
		// Unknown labels clear every level including MODEL, so context from earlier header lines
		// is lost for later records.
		readObject.put("LABEL", str);
		readObject.put("MODEL", new String());
		readObject.put("TOPIC", new String());
		readObject.put("TABLE", new String());
		readObject.put("OBJID", new String());
		readObject.put("VALUES", new Vector());
 	}

 	break;
	}

	return readObject;

	} catch (Exception e) {return null;}
}

} /* class ITFUtil */
