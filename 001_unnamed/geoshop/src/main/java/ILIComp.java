import ch.tormelia.geoshop.server.IServerModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

/**
* Dieses Objekt parsed ILI-Dateien, um so das Geoshop-Modell und die
* definierten Topics herauszufinden, die spaeter in die Portal-Pages
* einfliessen.
*/
public class ILIComp {


    private static StreamTokenizer t = null;
    private static String token;


/**
* Liest das naechste Token aus dem Stream. Alle null-Strings, die zwischen den
* Tokens auftreten werden ignoriert.
*/

private static boolean readNextToken() {

    try {
    do {
        t.nextToken();
        if (t.ttype == StreamTokenizer.TT_EOF) return false;
    } while (t.sval == null);    /* ignore other space characters */
    token = t.sval;
    return true;
    } catch (IOException e) {return false;}
}



/**
* Liest die erforderlichen Informationen aus einer ILI-File heraus.
* Bei einer ungueltigen Datei oder einem Fehler wird eine null-Referenz
* zurueckgegeben.
*
* @return Modell mit seinen Topics aus dem File.
*/

public static IServerModel parse(String fname) {

    try {

    IServerModel result = null;
    FileInputStream f = new FileInputStream(new File(fname));
    t = new StreamTokenizer(f);
    t.wordChars('_', '_');   /* _ ist erlaubt*/
    t.commentChar('!');  /* ! leitet einen Kommentar ein */

    while (readNextToken()) {
        if (token.compareTo("MODEL") == 0) {
            readNextToken();
            result = new IServerModel(token);
        } else if (token.compareTo("TOPIC") == 0) {
            if (result == null) {
                Log.error("invalid ili file " + fname);
					f.close();
                return null;
            }
            readNextToken();
            result.addTopic(token);
        }
    }
	f.close();
    return result;

    } catch (Exception e) {return null;}
}



}
