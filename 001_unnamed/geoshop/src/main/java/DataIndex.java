/*
 * Keeps an in-memory registry of data index files per model, loaded from the pool directory, and
 * uses it to pick which data files answer a selection. The static table root maps each lowercased
 * model name to a Vector of Index objects. initialize must run first, because root is null until
 * then and every lookup reads it. Queries filter those indexes by mount state, topic, bounding-box
 * overlap, file filter or prefix, and change time. mount, dismount, delete and upload each act on
 * one data file, and all but upload pass the change on to GeoMapServerDB; calcMinMax caches the
 * overall extent that the getMin/getMax accessors report.
 */
import ch.tormelia.appserver.util.SysUtil;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geoshop.upload.UploadSession;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DataIndex {

  /**
   * Pool directory, read from ConfigDB at initialize; index files sit in one subdirectory per
   * model below it.
   */
  private static String indexDir;
  /**
   * Keys are model names in lower case, so each lookup lowercases its argument first; values are
   * Vectors of Index.
   */
  private static Hashtable root;
  /**
   * Extent over all indexes, set by calcMinMax; null means no index has been seen yet, and the
   * getters then fall back to defaults.
   */
  private static Double minX;
  private static Double minY;
  private static Double maxX;
  private static Double maxY;

  /**
   * Lists every index of every model as "model;datafile;MOUNTED|DISMOUNTED;REMOTE|LOCAL", for
   * example "roads;a.itf;MOUNTED;LOCAL"; the order of models follows the Hashtable enumeration.
   */
  public static Vector getFiles() {
    Vector files = new Vector(1000);
    Enumeration e = root.elements();
    while (e.hasMoreElements()) {
      Vector indexes = (Vector)e.nextElement();
      for (int i=0;i<indexes.size();i++) {
        Index ind = (Index)indexes.elementAt(i);
        String buffer = null;
        if (ind.isMounted()) {
          buffer = ind.getModel()+";"+ind.getDataFile()+";MOUNTED";
        }
        else {
          buffer = ind.getModel()+";"+ind.getDataFile()+";DISMOUNTED";
        }
        if (ind.isRemote()) {
          buffer += ";REMOTE";
        }
        else {
          buffer += ";LOCAL";
        }
        files.addElement(buffer);
      }
    }
    return files;
  }

  /**
   * Returns one three-element Vector per index of the model: data file name, formatted change
   * time, and size as a string.
   */
  public static Vector getFiles2(String model) {
    Vector files = new Vector(1000);
    Vector indexes = (Vector)root.get(model.toLowerCase());
    for (int i=0;i<indexes.size();i++) {
      Index ind = (Index)indexes.elementAt(i);
      Vector f = new Vector(3);
      f.add(ind.getDataFile());
      f.add(SysUtil.getDateAndTime(new Date(ind.getTime())));
      f.add(""+ind.getSize());
      files.add(f);
    }
    return files;
  }

  /**
   * Only entries with extension "idx" are loaded, and each one is mounted as it is added; a
   * missing or non-directory path leaves the Vector empty.
   */
  private static void loadModelIndexes(Vector model, String dir) {
    File f = new File(dir);
    if (!f.isDirectory()) return;
    String[] indexes = f.list();
    for (int i=0;i<indexes.length;i++) {
      if (FileUtil.getExtension(indexes[i]).compareTo("idx") != 0) continue;
      Index ind = new Index(dir+"/"+indexes[i]);
      ind.mount();
      model.addElement(ind);
    }
  }

  /**
   * With reload the model's indexes are rebuilt from its pool subdirectory; without it an existing
   * entry is kept, or an empty one is registered for a new model.
   */
  public static void addModel(String mname, boolean reload) {
    Vector index = null;
    if (reload) {
      index = new Vector(20);
      loadModelIndexes(index,indexDir+"/"+mname);
    }
    else {
      index = (Vector)root.get(mname.toLowerCase());
      if (index == null) {
        index = new Vector(20);
      }
    }
    root.put(mname.toLowerCase(),index);
  }

  private static void loadModels() {
    Vector models = ModelDB.getModels();
    for (int i=0;i<models.size();i++) {
      String mname = ((IServerModel)models.elementAt(i)).getModelName();
      Log.message("model "+mname);
      Log.incNestLevel();
      addModel(mname,true);
      Log.decNestLevel();
    }
  }

  /**
   * Replaces root with a fresh table, so calling it again drops all previously mounted state and
   * reloads from disk.
   */
  public static void initialize() {
    Log.message("loading data index ...");
    Log.incNestLevel();
    root = new Hashtable(10);
    indexDir = ConfigDB.getPoolDir();
    loadModels();
    Log.decNestLevel();
  }

  private static Vector getIndexes(String modelname) {
    return (Vector)root.get(modelname.toLowerCase());
  }

  /**
   * file has the form "model/datafile". The part before the first slash selects the model, and
   * the full path is compared case-insensitively.
   */
  private static Index getIndex(String file) {
    if (file.indexOf("/") < 0) return null;
    String model = file.substring(0,file.indexOf("/"));
    Vector indexes = getIndexes(model);
    if (indexes == null) return null;
    Enumeration e = indexes.elements();
    while (e.hasMoreElements()) {
      Index i = (Index)e.nextElement();
      String dname = (i.getModel()+"/"+i.getDataFile()).toLowerCase();
      if (file.toLowerCase().equals(dname)) return i;
    }
    return null;
  }

// models darf nicht null sein
  public static Vector getDataIndexes(IServerSelection s) {
    Vector models = s.getParams();
    long time = System.currentTimeMillis();
    Vector indexbuffer = new Vector(200);
    for (int i=0;i<models.size();i++) {
      IServerModel m = (IServerModel)models.elementAt(i);
      String modelname = m.getModelName();
      Vector indexes = getIndexes(modelname);
      if (indexes == null) {
        Log.error("unknown model "+modelname);
      }
      else {
        for (int k=0;k<indexes.size();k++) {
          Index ind = (Index)indexes.elementAt(k);
          if (!ind.getFileName().toLowerCase().endsWith(".idx")) continue;
          if (!ind.isMounted()) continue;
          boolean top = false;
          Enumeration e = m.getTopicNames();
          while (e.hasMoreElements()) {
            String t = (String)e.nextElement();
            if (ind.containsTopic(t)) {
              top = true;
              break;
            }
          }
          if (!top) continue;
          if (!IndexUtil.boxOverlap(s.getMinX(),s.getMinY(),s.getMaxX(),s.getMaxY(),
            ind.getMinX(),ind.getMinY(),ind.getMaxX(),ind.getMaxY())) continue;
          if (s.getFileFilter() != null && s.getFileFilter().size() > 0) {
            Hashtable p = s.getFileFilter();
            if (p.get(ind.getModel()) != null &&
            !StringUtil.matches(ind.getDataFile().toLowerCase(),(String)p.get(ind.getModel()))) {
              continue;
            }
          } else if (s.getPrefix() != null && !ind.getDataFile().toLowerCase().startsWith(s.getPrefix())) {
              continue;
          }
          indexbuffer.addElement(ind);
        }
      }
    }
    time = System.currentTimeMillis()-time;
    return indexbuffer;
  }

  /**
   * For each listed file, collects indexes of the other requested models whose boxes overlap that
   * file's box; with include the listed file's own index is added first. Results are kept unique
   * with contains, and names that getIndex cannot resolve are skipped.
   */
  public static Vector getDataIndexes(IServerSelection s, Vector files, boolean include) {
    Vector indexbuffer = new Vector(200);
    // A separate selection carries the caller's prefix and file filter but gets a new range and
    // model list for each file.
    IServerSelection sel = new IServerSelection();
    sel.setPrefix(s.getPrefix());
    sel.setFileFilter(s.getFileFilter());
    for (int i=0;i<files.size();i++) {
      String file = (String)files.elementAt(i);
      Index fi = getIndex(file);
      if (fi == null) continue;
      if (include) {
        if (!indexbuffer.contains(fi)) {
          indexbuffer.addElement(fi);
        }
      }
      sel.setRange(fi.getMinX(),fi.getMinY(),fi.getMaxX(),fi.getMaxY());
      Vector models = new Vector(10);
      Enumeration e = s.getParams().elements();
      while (e.hasMoreElements()) {
        IServerModel m = (IServerModel)e.nextElement();
        // The file's own model is left out of the search, except that for BaselStadt with topic
        // AFI_Punkte a copy restricted to just that topic is searched.
        if (!m.getModelName().equals(fi.getModel())) {
          models.addElement(m);
        }
// afi_punkte spezialbehanlung
        else if (m.getModelName().equals("BaselStadt") && m.isTopic("AFI_Punkte")) {
          IServerModel mm = new IServerModel("BaselStadt");
          mm.addTopic("AFI_Punkte");
          models.addElement(mm);
        }
      }
      sel.setParams(models);
      Vector ib = getDataIndexes(sel);
      for (int j=0;j<ib.size();j++) {
        Index ind = (Index)ib.elementAt(j);
        if (!indexbuffer.contains(ind)) {
          indexbuffer.addElement(ind);
        }
      }
    }
    return indexbuffer;
  }

  /**
   * mods is split into model names; the window excludes from and includes to, so with from=100 and
   * to=200 an index with time 100 is skipped and one with time 200 is kept. A null bound is not
   * checked.
   */
  public static Vector getDataIndexes(String mods, Long from, Long to) {
    Vector indexbuffer = new Vector(1000);
    Vector models = StringUtil.toVector(mods);
    for (int i=0;i<models.size();i++) {
      String modelname = (String)models.elementAt(i);
      Vector indexes = getIndexes(modelname);
      if (indexes == null) continue;
      for (int k=0;k<indexes.size();k++) {
        Index ind = (Index)indexes.elementAt(k);
        if (!ind.getFileName().toLowerCase().endsWith(".idx")) continue;
        if (!ind.isMounted()) continue;
        if (from != null && ind.getTime() <= from) continue;
        if (to != null && ind.getTime() > to) continue;
        indexbuffer.addElement(ind);
      }
    }
    return indexbuffer;
  }

  private static boolean indexIsInFileList(Index i, Vector files) {
    String dname = (i.getModel()+"/"+i.getDataFile()).toLowerCase();
    Enumeration e = files.elements();
    while (e.hasMoreElements()) {
      String fname = ((String)e.nextElement()).toLowerCase();
      if (fname.equals(dname)) return true;
    }
    return false;
  }

  /**
   * Sets the selection to the union box of all indexes named in files. For boxes (0,0,10,10) and
   * (5,-2,20,8) it becomes (0,-2,20,10). It returns false and leaves the selection untouched when
   * nothing matches.
   */
  public static boolean setRangeFromFiles(IServerSelection s, Vector files) {
    double minx=0,miny=0,maxx=0,maxy=0;
    boolean first=true;
    Enumeration e = root.elements();
    while (e.hasMoreElements()) {
      Vector indexes = (Vector)e.nextElement();
      if (indexes == null) continue;
      Enumeration e2 = indexes.elements();
      while (e2.hasMoreElements()) {
        Index i = (Index)e2.nextElement();
        if (!indexIsInFileList(i,files)) continue;
        if (first) {
          minx=i.getMinX();
          miny=i.getMinY();
          maxx=i.getMaxX();
          maxy=i.getMaxY();
          first=false;
          continue;
        }
        if (i.getMinX() < minx) minx=i.getMinX();
        if (i.getMinY() < miny) miny=i.getMinY();
        if (i.getMaxX() > maxx) maxx=i.getMaxX();
        if (i.getMaxY() > maxy) maxy=i.getMaxY();
      }
    }
    if (!first) {
      s.setRange(minx,miny,maxx,maxy);
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Scans backwards from the end and returns the position of the last ch, or -1 when ch does not
   * occur.
   */
  private static int lastIndexOf(String s, char ch) {
    int i = s.length();
    while (--i >= 0 && s.charAt(i) != ch) ;
    return i;
  }

  /**
   * Every index whose data file matches case-insensitively is remounted. If none matches, a new
   * index named after the data file plus ".idx" is created under the model's pool subdirectory and
   * mounted. Unknown models are ignored, so GeoMapServerDB is not told about them.
   */
  public static void mount(String model, String datafile) {
    Vector indexes = getIndexes(model);
    if (indexes == null) return;
    boolean remounted = false;
    for (int k=0;k<indexes.size();k++) {
      Index ind = (Index)indexes.elementAt(k);
      String df = datafile.toLowerCase();
      String di = ind.getDataFile().toLowerCase();
      if (di.compareTo(df) == 0) {
        ind.mount();
        remounted = true;
      }
    }
    if (!remounted) {
      String iname = FileUtil.getFileName(datafile)+".idx";
      Index ind = new Index(indexDir+"/"+model+"/"+iname);
      ind.mount();
      indexes.addElement(ind);
    }
    GeoMapServerDB.mountIndexes(model,datafile);
  }

  public static void dismount(String model, String datafile) {
    Vector indexes = getIndexes(model);
    if (indexes == null) return;
    for (int k=0;k<indexes.size();k++) {
      Index ind = (Index)indexes.elementAt(k);
      String df = datafile.toLowerCase();
      String di = ind.getDataFile().toLowerCase();
      if (di.compareTo(df) == 0) {
        ind.dismount();
      }
    }
    GeoMapServerDB.dismountIndexes(model,datafile);
  }

  /**
   * Matching indexes are dismounted and their index and data files deleted. They are removed from
   * the Vector only after the enumeration ends, so that removing elements does not disturb the
   * ongoing walk.
   */
  public static void delete(String model, String datafile) {
    String df = datafile.toLowerCase();
    Vector indexes = getIndexes(model);
    if (indexes == null) return;
    Vector dindex = new Vector(10);
    Enumeration e1 = indexes.elements();
    while (e1.hasMoreElements()) {
        Index ind = (Index)e1.nextElement();
        if (ind.getDataFile().toLowerCase().equals(df)) {
            ind.dismount();
            Log.message("delete data index "+ind.getFileName());
            FileUtil.deleteFile(ind.getFileName());
          Log.message("delete data file "+ind.getDataFileName());
            FileUtil.deleteFile(ind.getDataFileName());
            dindex.addElement(ind);
        }
    }
    Enumeration e2 = dindex.elements();
    while (e2.hasMoreElements()) {
        Index ind = (Index)e2.nextElement();
        indexes.removeElement(ind);
    }
    GeoMapServerDB.deleteIndexes(model,datafile);
// html meta file
    String mfile = ConfigDB.getMetaDir()+"/"+model+"/"+FileUtil.getFileName(datafile)+".html";
    FileUtil.deleteFile(mfile); 
  }

  /**
   * Only the first index matching the data file is used. A remote one is reloaded through an
   * UploadSession: for "abc_roads.itf" the data server entry "abc" is looked up and "roads.itf" is
   * sent. A local one is copied from the pool into the upload directory.
   */
  public static void upload(String model, String datafile) {
    Vector indexes = getIndexes(model);
    if (indexes == null) return;
    Index ind = null;
    for (int i=0;i<indexes.size();i++) {
      Index candidate = (Index)indexes.elementAt(i);
      String df = candidate.getDataFile().toLowerCase();
      if (datafile.toLowerCase().equals(df)) {
        ind = candidate;
        break;
      }
    }
    if (ind == null) return;
    if (ind.isRemote()) {
      int i = datafile.indexOf("_");
      if (i < 0) return;
      Hashtable data_server = ConfigDB.getDataServer(datafile.substring(0,i));
      if (data_server == null) return;
      try {
        UploadSession s = new UploadSession();
        s.connect((String)data_server.get("SERVER"),(String)data_server.get("USER"),(String)data_server.get("PASSWORD"));
        s.reloadFile(model,datafile.substring(i+1));
        s.disconnect();
      } catch(Exception e) {
      }
    }
    else {
      FileUtil.copyFile(ConfigDB.getPoolDir()+"/"+model+"/"+datafile,
        ConfigDB.getUploadDir(null)+"/"+datafile);
    }
  }

  /**
   * Walks the indexes of every model ModelDB lists, mounted or not, and keeps the smallest minima
   * and largest maxima. Models without a registry entry are skipped.
   */
  public static void calcMinMax() {
    minX = null;
    minY = null;
    maxX = null;
    maxY = null;
    Vector models = ModelDB.getModels();
    Enumeration e1 = models.elements();
    while (e1.hasMoreElements()) {
      String modelname = ((IServerModel)e1.nextElement()).getModelName();
      Vector indexes = getIndexes(modelname);
      if (indexes == null) continue;
      Enumeration e2 = indexes.elements();
      while (e2.hasMoreElements()) {
        Index i = (Index)e2.nextElement();
        if (minX != null) {
          if (i.getMinX() < minX.doubleValue()) minX = new Double(i.getMinX());
        }
        else {
          minX = new Double(i.getMinX());
        }
        if (minY != null) {
          if (i.getMinY() < minY.doubleValue()) minY =  new Double(i.getMinY());
        }
        else {
          minY = new Double(i.getMinY());
        }
        if (maxX != null) {
          if (i.getMaxX() > maxX.doubleValue()) maxX =  new Double(i.getMaxX());
        }
        else {
          maxX = new Double(i.getMaxX());
        }
        if (maxY != null) {
          if (i.getMaxY() > maxY.doubleValue()) maxY =  new Double(i.getMaxY());
        }
        else {
          maxY = new Double(i.getMaxY());
        }
      }
    }
  }

  public static double getMinX() {
    if (minX == null) return 0.0;
    return minX.doubleValue();
  }

  public static double getMaxX() {
    // Default upper bound used when calcMinMax has not run or found no index.
    if (maxX == null) return 1000000.0;
    return maxX.doubleValue();
  }

  public static double getMinY() {
    if (minY == null) return 0.0;
    return minY.doubleValue();
  }

  public static double getMaxY() {
    if (maxY == null) return 1000000.0;
    return maxY.doubleValue();
  }
}
