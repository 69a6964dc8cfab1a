import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Vector;

/**
* Diese Klasse erzeugt einen Job, der eine hochgeladene Index-Datei in das
* Datenarchiv kopiert und das zugehoerige Datenfile neu mountet.
*/


public class IdxJob extends Job {

    private String idxfile = null;

    /**
    * Konstruiert einen IdxJob
    *
    * @param user Username
    * @param dir  Tempdir
    * @param ifile ITF-Datei im Tempdir
    * @param fname Filename des IDX-Files
    */


    public IdxJob(String user, String dir, String ifile, String fname) {

	    create(user);
	    /* jetzt namen des file mit prefix versehen */

	    String prefix = UserDB.getUser(user).getPrefix();
	    if (prefix != null && !fname.startsWith(prefix)) idxfile = prefix + fname;
	    else idxfile = fname;
	    setInfo("upload of idx file " + idxfile);

	    /* Daten in Temp-Verzeichnis uebernehmen */

	    moveToTempDir(dir, ifile, idxfile);
    }


/**
* Kopiert den im Tempdir stehende Inhalt der idx-Datei in das Data-Archiv.
*
* @return True, wenn erfolgreich kopiert wurde.
*/

private boolean copyIdxFile(String model) {

    boolean status;

    try {
	if (!isPlainName(model) || !isPlainName(idxfile)) {
	    Log.error("invalid model or file name " + model + "/" + idxfile);
	    return false;
	}
	String org = getTempDir() + "/" + idxfile;
	String dest = ConfigDB.getPoolDir() + "/" + model + "/" + idxfile;
	status = FileUtil.copyFile(org, dest);
    } catch (Exception e) {
	Log.error("unable to copy files",e);
	status = false;
    }
    return status;
}


private static boolean isPlainName(String name) {
    return name != null && name.length() > 0
	&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
	&& !name.equals(".") && !name.equals("..");
}


/**
* Job Execution vom Thread aus aufgerufen.
*
* Waehrend des Kopierens der Indexdaten wird das Datenfile dismounted und
* danach wieder gemountet.
*
* @return Returncode
*/

@Override
public int execute() {

    String model = null;
    String dfile = null;


    try {
	Index ind = new Index(getTempDir() + "/" + idxfile);

			/* Header-Daten einlesen */

	ind.readHeader();
	model = ind.getModel();
	dfile = FileUtil.getFileName(idxfile) + ".itf";
    } catch (Exception e) {
	Log.error("unable to extract index info from " + idxfile,e);
	return -1;

	}

		/* Pruefen, ob der Uploadende fuer das Modell berechtigt ist */

    if (hasPrivilege("upload_" + model) == false) {
	Log.security("user " + getUser() +
		     " has no privilege to upload data from " + model);
	return -1;
    }

    try {
		/* Datenfile dischargen */

		DataIndex.dismount(model, dfile);

		/* Index-Daten uebertragen */

		boolean status = copyIdxFile(model);

		/* Datenfile reanimieren */

		DataIndex.mount(model, dfile);

		/* Daten an den Portal-Server schicken, wenn sie im Archiv sind */
		if (status) sendToPortalServer(model);
		if (status) return 0;
		return -1;

	} catch (Exception e) {
	Log.error("IndexJob:execute()", e);
	return -1;
		}
	}


/**
* Antwort auf SUSPEND- und STOP Requests vom Thread aus aufgerufen. Da das
* Kopieren des Index sehr schnell vor sich geht, darf der Job waehrend
* des Prozess nicht unterbrochen werden. Das Interrupt-Flag wird daher auf
* jeden Fall ignoriert.
*/

@Override
public void stop() {
    setState(1);
}


    private void sendToPortalServer(String model) {
    String geoshop_server = PortalServer.getPortalServer(model);
    if (geoshop_server == null) return;

    String tempdir = getTempDir();
    String[] tempfiles = new File(tempdir).list();
    Vector formats = PortalServer.getPortalFormats(model);

    for (int i = 0; i < formats.size(); i++) {
	String format = (String) formats.elementAt(i);
	format = format.toLowerCase();
	String filter = null;
	int ind = format.indexOf(":");
	if (ind >= 0) {
	    filter = format.substring(ind+1);
	    format = format.substring(0,ind);
	}
	// Ist nach ':' ein Filter angegeben, so muss der Filename diesen
	// enthalten, damit die Datei uebertragen wird.

	for (int j= 0; j < tempfiles.length; j++) {
	    String fname = tempfiles[j].toLowerCase();
	    if (filter == null || fname.indexOf(filter) >= 0) {
		String ext = FileUtil.getExtension(fname).toLowerCase();
		if (ext.equals(format)) {
		    JobQueue.addJob(new
			PortalJob(getUser(),model,getTempDir(),tempfiles[j]));
		    }
		}
	    }
	}
    }


    public IdxJob() {}


/**
* Schreibt die Job-spezifischen Daten in den Stream.
*/

@Override
public void jobWriteTo(SerialOutputStream o) {
    o.write2("idxfile", idxfile);
}


/**
* Liest die Job-spezifischen Daten bis zur schliessenden Klammer.
*/

@Override
public void jobReadFrom(SerialInputStream i) {
    String t;
    while ((t = i.readNextToken()) != null && t.compareTo("}") != 0) {
	if (t.compareTo("idxfile") == 0) idxfile = (String) i.read();
    }
}


}
