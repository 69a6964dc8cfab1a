import ch.tormelia.geoshop.server.IServerEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
* Dieses Objekt beschreibt den Index fuer ein einzelnes Datenfile.
*/

public class Index implements Resource {

    private String model;		/* Datenmodell */
    private String topics;		/* Definierte Topics */
    private String dname;		/* Datenfile */
    private String layer;               /* Layer */
    private String dfile;               /* Das eigentliche Datenfile */
    private String iname;               /* Filename fuer das Index */
    
    private boolean mounted = false;	/* Flag fuer verfuegbaren Index */

    private double minCoordX;		/* Koordinaten Bounding Box */
    private double minCoordY;
    private double maxCoordX;
    private double maxCoordY;

    private int[][] indexPages;		/* Indexverzeichnis */

    private int objCount;		/* Anzahl Geo-Objekte */

    private double minX;		/* Boundingbox */
    private double minY;
    private double maxX;
    private double maxY;

    private long size;                  /* File-size */



public Index(String iname){

    this.iname = iname;
    if (iname.endsWith(".idx")) {
	// Angabe Idx-File
	dfile = iname.substring(0, iname.indexOf(".idx")) + ".itf";
    } else {
	// Angabe ITF-Datei
	dfile = iname.substring(0, iname.indexOf(".geo")) + ".itf";
    }
    dname = FileUtil.getFileName2(iname) + ".itf";
    mounted = false;
}


/**
* Gibt true zurueck, falls es sich um ein Remote-Archive handelt.
*/

public boolean isRemote() {

    // Der Teil des Datenfilenamens vor dem ersten '_' ist der Username


    int i = dname.indexOf("_");
    if (i < 0) return false;

    String user = dname.substring(0,i);

    if (ConfigDB.getDataServer(user) != null) {
	if (FileUtil.fileExists(dfile)) return false;
	return true;
    }
    return false;
}


/**
* Liest den Header des Index und ermittelt dadurch das Indexverzeichnis,
* das fuer nachfolgende Queries praktisch im RAM gehalten wird.
* Gleichzeitig wird die Gesamtgroesse des Datenfiles festgehalten.
*/


public void readHeader() throws IOException {

    RandomAccessFile f = new RandomAccessFile(
	new File(iname),
	"r");

    f.seek(0);

	/* Indexverzeichnis bestimmen */

    int maxI = f.readInt();
    int maxJ = f.readInt();
    indexPages = new int[maxI][maxJ];
    int i, j;

    for (i = 0; i < maxI; i++) {
    	for (j = 0; j < maxJ; j++) {
   			indexPages[i][j] = f.readInt();
		}
    }

    /* Layer-Info */

	layer = IndexUtil.readString(f);

    /* Modell-Info */
	model =  new String(IndexUtil.readString(f));

	/* Topic-Info */

	topics = IndexUtil.readString(f);

	/* Koordinaten-Range */

	minCoordX = f.readDouble();
	minCoordY = f.readDouble();
	maxCoordX = f.readDouble();
	maxCoordY = f.readDouble();

	/* Anzahl Objekte */

	objCount = f.readInt();

	/* und ignoriere die uebrigen Parameter ... */

	f.readDouble();
	f.readDouble();
	f.readDouble();

	/* Boundingbox */

	minX = f.readDouble();
	minY = f.readDouble();
	maxX = f.readDouble();
	maxY = f.readDouble();

	/* Groesse bestimmen */

	f.close();

	try {
		size = FileUtil.getFileSize(dfile);
	} catch (Exception e) {size = 0;}
}


/**
* Baut fuer Logging-Zwecke ein Event-Objekt, das in der entsprechenden Session
* Table eingetragen wird.
*/

public IServerEvent toEvent() {

    IServerEvent e = new IServerEvent();
    e.setKind("upload");
    e.setTime(getTime());
    Hashtable data = new Hashtable(5);
    data.put("file", dname);
    data.put("model", model);
    data.put("topics", topics);
    data.put("minx",new Double(minX));
    data.put("miny",new Double(minY));
    data.put("maxx",new Double(maxX));
    data.put("maxy",new Double(maxY));
    e.setData(data);
    return e;
}


/**
* Liefert die String-Representation der Topic-Liste.
*/

public String getTopicString() {
    return topics;
}


/**
* Liefert true wenn das uebergebene Topic in der Topic-Liste enthalten ist.
*/

public boolean containsTopic(String topic) {

    return StringUtil.isInStringList(topic, topics);
}




/**
* Ermittelt den File-Timestamp als long-Wert.
*/

public long getTime() {

    try {
	File f = new File(dfile);
	long time = f.lastModified();
	f = null;
	return time;
    } catch (Exception e) {
	Log.error("unable to get time of " + dfile);
	return 0;
    }
}

/**
* Liefert die Res-Size
*/


public long getSize() {

	return size;
}


/**
* Liefert das *.itf File.
*/

public String getDataFile() {

	return dname;
}

/**
* Liefert das Layer
*/

public String getLayer() {

	return layer;
}


/**
* Liefert das *.itf File mit dem absoluten Pfad
*/


public String getDataFileName() {
    return dfile;
}


/**
* Liefert das Model.
*/

public String getModel() {
    return model;
}


/**
* Liefert die Anzahl Objekte.
*/

public int getObjCount() {
    return objCount;
}


/**
* Liefert XMin
*/

public double getMinX() {
    return minCoordX;
}


/**
* Liefert XMax
*/

public double getMaxX() {
    return maxCoordX;
}


/**
* Liefert YMin
*/


public double getMinY() {
    return minCoordY;
}
/**
* Liefert YMax
*/


public double getMaxY() {
    return maxCoordY;
}

	public String getFileName(){
		return iname;
	}
/**
* MOUNT: Mounten des Index fuer Queries.
*/

public void mount() {

    setWriteLock();

    try {
	readHeader();
	mounted = true;
	Log.message
	    (model + "/" + FileUtil.getFileName(iname) + ".idx " +
	     minX + "/" + minY + " .. " + maxX + "/" + maxY + " mounted.");
    } catch (Exception e) {
	Log.error("unable to mount index " + iname);
	Log.error(e.toString());
	mounted = false;
    }
    releaseWriteLock();

}


/**
* Dismount: Freigabe des Indexverzeichnisses.
*/

public void  dismount() {

    setWriteLock();

    if (mounted) {
	indexPages = null;
	mounted = false;
	Log.message
	    (model + "/" + FileUtil.getFileName(iname) + ".idx " +
	     minX + "/" + minY + " .. " + maxX + "/" + maxY + " dismounted.");
    }
    releaseWriteLock();
}


/**
* Liefert den Verfuegbarkeits-Status des Index.
*/

public boolean isMounted() {
    return mounted;
}


/**
* Anzeige von Index-Parametern fuer View-Funktion.
*/

public void display() {
    Log.debug("index information for " + iname);
    Log.debug("datafile   = " + dname);
    Log.debug("model      = " + model);
    Log.debug("topics     = " + topics);
    Log.debug("range      = " + minX + "/" + minY + " .. " + maxX + "/" + maxY);
}


   /* Resource Interface:
	nur ein schreibender Job gleichzeitig,
	waehrend des Schreibens keine Lesenden
   */

    private int    writeLock = 0;
	  private int    readLock = 0;

   /*
     setWriteLock(): wartet, bis weder geschrieben noch gelesen wird
   */

   @Override
   public synchronized void setWriteLock(){
       while(writeLock==1 || readLock > 0){
           try{
               wait(1000);
           }catch (InterruptedException e){
           }

       }

       writeLock= 1;

   }

  /*
   releaseWriteLock()
  */

   @Override
   public synchronized void releaseWriteLock(){
       writeLock= 0;
   }

  /*
   setReadLock(): wartet, bis nicht mehr geschrieben wird
  */

   @Override
   public synchronized void setReadLock(){
       while(writeLock ==1){
           try{
               wait(1000);
           }catch (InterruptedException e){
           }

       }
       readLock++;
       Log.debug("setReadLock "+readLock+" on "+iname);

   }


   /*
     releaseReadLock()
   */

     @Override
     public synchronized void releaseReadLock(){
           if (readLock > 0){
              readLock--;
	   }
	   else Log.error("ReadLock() error");
           Log.debug("releaseReadLock on "+iname);
   }

}
