import ch.tormelia.geoshop.server.IServerSelection;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MasterIndex {
	private static String layersDir;
	/**
	 * Maps each layer name to a Vector of Index; the Vectors are live, so changes made through
	 * getIndexes or the mount methods show up for every later lookup.
	 */
	private static Hashtable root;
    /**
     * No method of this class assigns these four, so the getters fall back to their defaults (0
     * for the minimums, 1000000 for the maximums).
     */
    private static Double minX;
    private static Double minY;
    private static Double maxX;
    private static Double maxY;

    /**
     * Each subdirectory of the layer directory is read as a model; plain files in it are skipped.
     * File.list returns null for a path that is not a readable directory, so dir must exist.
     */
    private static void addLayerIndexes(Vector layer, String dir) {
		String[] models = new File(dir).list();
		for (int m=0;m<models.length;m++) {
			File f = new File(dir+"/"+models[m]);
			if (f.isDirectory()) {
				String[] indexes = f.list();
				for (int i=0;i<indexes.length;i++) {
					if (FileUtil.getExtension(indexes[i]).compareTo("geo")==0) {
						Index ind = new Index(dir+"/"+models[m]+"/"+indexes[i]);
						ind.mount();
						// An index is kept only when its data index file is present under
						// ConfigDB.getPoolDir()/model; otherwise it is logged as orphan and left
						// out, although it was already mounted.
						if (FileUtil.fileExists(ConfigDB.getPoolDir()+"/"+ind.getModel()+"/"+ind.getDataIndexFile())) {
							layer.addElement(ind);
						} else {
							Log.error("orphan index "+ind.getLayer()+"/"+ind.getModel()+"/"+FileUtil.getFileName(ind.getFileName())+".geo");
						}
					}
				}
			}
		}
	}
	/**
	 * Every entry of layersDir is handled as a layer. Its Vector is stored in root even when no
	 * index qualified, so getIndexes returns an empty live Vector for it.
	 */
	private static void addLayers() {
		String[] layers = new File(layersDir).list();
		for (int i=0;i<layers.length;i++) {
			Log.message("layer "+layers[i]);
			Log.incNestLevel();
			Vector index = new Vector(20);
			addLayerIndexes(index,layersDir+"/"+layers[i]);
			root.put(layers[i],index);
			Log.decNestLevel();
		}
	}
	/**
	 * Model and data file are matched without regard to case in every layer. Matches are
	 * write-locked and their .geo file is deleted, then removed in a second pass, because removing
	 * from the Vector while enumerating it would skip the element after each removal.
	 */
	public static void deleteIndexes(String model, String dfile) {
		String mf = model.toLowerCase();
		String df = dfile.toLowerCase();
		Enumeration e = root.elements();
		while (e.hasMoreElements()) {
			Vector indexes = (Vector)e.nextElement();
			Vector dindex = new Vector(10);
			Enumeration e1 = indexes.elements();
			while (e1.hasMoreElements()) {
				Index ind = (Index) e1.nextElement();
				String mi = ind.getModel().toLowerCase();
				String di = ind.getDataFile().toLowerCase();
				if (mi.equals(mf) && di.equals(df)) {
					ind.setWriteLock();
					FileUtil.deleteFile(ind.getFileName());
					dindex.addElement(ind);
				}
			}
			Enumeration e2 = dindex.elements();
			while (e2.hasMoreElements()) {
				Index ind = (Index) e2.nextElement();
				Log.message("delete geo index "+ind.getFileName());
				indexes.removeElement(ind);
			}
		}
	}
	/**
	 * Uses the same case-insensitive match as deleteIndexes but only dismounts; the Index objects
	 * stay in root, so mountIndexes can later find them and remount them.
	 */
	public static void dismountIndexes(String model, String dfile) {
		String mf = model.toLowerCase();
		String df = dfile.toLowerCase();
		Enumeration e = root.elements();
		while (e.hasMoreElements()) {
			Vector indexes = (Vector)e.nextElement();
			for (int i=0;i<indexes.size();i++) {
				Index ind = (Index) indexes.elementAt(i);
				String mi = ind.getModel().toLowerCase();
				String di = ind.getDataFile().toLowerCase();
				if (mi.equals(mf) && di.equals(df)) {
					ind.dismount();
				}
			}
		}
	}
	/**
	 * The selection box area is compared with each index's inclusive scale range. A parameter such
	 * as "roads:abc" limits layer "roads" to indexes whose data file is "abc.itf", ignoring case;
	 * a colon at position 0 stays part of the layer name.
	 */
	public static Vector getGraphicIndexes(IServerSelection s) {
		double x1 = s.getMinX();
		double y1 = s.getMinY();
		double x2 = s.getMaxX();
		double y2 = s.getMaxY();
		double area = Math.abs((x2-x1)*(y2-y1));

		long time = System.currentTimeMillis();
		Vector indexbuffer = new Vector(200);
		Vector layers = s.getParams();
		for (int i=0;i<layers.size();i++) {
			String layername = (String) layers.elementAt(i);
			String filefilter = null;
			int pos = layername.indexOf(":");
			if (pos>0) {
				filefilter = layername.substring(pos+1).toLowerCase()+".itf";
				layername = layername.substring(0,pos);
			}
			Vector indexes = getIndexes(layername);
			for (int k=0;k<indexes.size();k++) {
				Index ind = (Index) indexes.elementAt(k);
				if (filefilter != null) {
					String fname = ind.getDataFile().toLowerCase();
					if (!filefilter.equals(fname)) {
						continue;
					}
				}
				// An index qualifies only if mounted, holding objects, with the area inside
				// [minRange, maxRange] and its box overlapping the selection.
				if (ind.isMounted() && ind.getObjCount()!=0 && !(area < ind.getMinRange()) && !(area > ind.getMaxRange()) && IndexUtil.boxOverlap(x1,y1,x2,y2,ind.getMinX(),ind.getMinY(),ind.getMaxX(),ind.getMaxY())) {
					// The selection's file-filter table maps model to pattern list, and models
					// missing from it pass. The prefix is consulted only when there is no table,
					// and it is compared against the lowercased data file as given.
					if (s.getFileFilter()!=null) {
						Hashtable p = s.getFileFilter();
						if (p.get(ind.getModel())!=null) {
							String ff = ((String) p.get(ind.getModel())).toLowerCase();
							if (!matches(ind.getDataFile().toLowerCase(),ff)) {
								continue;
							}
						}
					} else if (s.getPrefix() != null && !ind.getDataFile().toLowerCase().startsWith(s.getPrefix())) {
						continue;
					}
					indexbuffer.addElement(ind);
				}
			}
    	}
		time = System.currentTimeMillis() - time;
		return indexbuffer;
	}
	/**
	 * An unknown layer yields a new empty Vector, so callers can loop without a null check; adding
	 * to that Vector does not create the layer.
	 */
	public static Vector getIndexes(String layer) {
		Vector indexes = (Vector) root.get(layer);
		if (indexes==null) {
			return new Vector(1);
		}
		return indexes;
	}
	public static double getMaxX() {
		if (maxX == null) {
			return 1000000;
		}
		return maxX.doubleValue();
	}
	public static double getMaxY() {
		if (maxY == null) {
			return 1000000;
		}
		return maxY.doubleValue();
	}
	public static double getMinX() {
		if (minX == null) {
			return 0;
		}
		return minX.doubleValue();
	}
	public static double getMinY() {
		if (minY == null) {
			return 0;
		}
		return minY.doubleValue();
	}
	/**
	 * Compares "model/datafile" case-insensitively, so index model "AV" with file "abc.itf"
	 * matches the entry "av/ABC.ITF".
	 */
	private static boolean indexIsInFileList(Index i, Vector files) {
		String dname = (i.getModel()+"/"+i.getDataFile()).toLowerCase();
		Enumeration e = files.elements();
		while (e.hasMoreElements()) {
			String fname = ((String) e.nextElement()).toLowerCase();
			if (fname.equals(dname)) {
				return true;
			}
		}
		return false;
	}
	public static void initialize() {
		Log.message("loading master index ...");
		Log.incNestLevel();
		// A repeated call replaces the whole table and reloads everything from disk.
		root = new Hashtable(10);
		layersDir = ConfigDB.getLayersDir();
		addLayers();
		Log.decNestLevel();
	}
	/**
	 * Scans backwards and stops at the first hit; for "a/b/c" and '/' it returns 3, and it returns
	 * -1 when the char is absent, because the loop ends at i = -1.
	 */
	public static int lastIndexOf(String s, char ch) {
		int i = s.length();
		while (--i >= 0) if (s.charAt(i) == ch) break;
			return i;
	}
	// check only prefix
	private static boolean matches(String fname, String patternl) {
		// Each pattern is a prefix test in which '?' matches any character, and a leading '-'
		// turns a hit into an exclusion. The last matching pattern decides: with "ab" then "-abc",
		// "abcd" gives false and "abx" gives true. With no hit the result is false.
		Vector patternv = StringUtil.toVector(patternl);
		boolean matched = false;
		for (int i=0;i<patternv.size();i++) {
			String pattern = (String) patternv.elementAt(i);
			String p = null;
			if (pattern.startsWith("-")) {
				p = pattern.substring(1);
			} else {
				p = pattern;
			}
			if (p.length() <= fname.length()) {
				boolean m = true;
				for (int j=0;j<p.length();j++) {
					if (fname.charAt(j) != p.charAt(j) && p.charAt(j) != '?') {
						m = false;
						break;
					}
				}
				if (m) {
					if (pattern.startsWith("-")) {
						matched = false;
					} else {
						matched = true;
					}
				}
			}
		}
		return matched;
	}
	public static void mountIndexes(String model, String dfile) {
		// dfile must contain a dot. "abc.itf" becomes "abc", and the file looked for in each layer
		// is layersDir/layer/model/abc_1.geo.
		String dname = dfile.substring(0,dfile.lastIndexOf("."));
		String[] layers = new File(layersDir).list();
		for (int i=0;i<layers.length;i++) {
			String layer = layers[i];
			String ifile = layersDir+"/"+layer+"/"+model+"/"+dname+"_1.geo";
			if (FileUtil.fileExists(ifile)) {
				// A layer directory unknown to root gets a new entry here. Unlike addLayerIndexes,
				// a new index is added without checking the pool directory.
				Vector indexes = (Vector) root.get(layer);
				if (indexes == null) {
					indexes = new Vector(20);
					root.put(layer,indexes);
					Log.message("new layer "+layer+" created.");
				}
				boolean found = false;
				for (int j=0;j<indexes.size();j++) {
					Index ind = (Index) indexes.elementAt(j);
					// An existing index is matched by model and data file and is remounted instead
					// of added twice.
					if (ind.getDataFile().toLowerCase().equals(dfile.toLowerCase()) && model.equalsIgnoreCase(ind.getModel())) {
						ind.mount();
						found = true;
						break;
					}
				}
				if (!found) {
					Index ind = new Index(ifile);
					ind.mount();
					indexes.addElement(ind);
				}
			}
		}
	}
	/**
	 * Builds the union box of all indexes listed in files; the first match seeds it. Boxes
	 * (0,0,10,10) and (5,-2,20,8) give (0,-2,20,10). With no match, the selection is left
	 * unchanged and the result is false.
	 */
	public static boolean setRangeFromFiles(IServerSelection s, Vector files) {
		double minx = 0;
		double miny = 0;
		double maxx = 0;
		double maxy = 0;
		boolean first = true;
		Enumeration e = root.elements();
		while (e.hasMoreElements()) {
			Vector indexes = (Vector)e.nextElement();
			if (indexes!=null) {
				Enumeration e2 = indexes.elements();
				while (e2.hasMoreElements()) {
					Index i = (Index) e2.nextElement();
					if (indexIsInFileList(i,files)) {
						if (first) {
							minx = i.getMinX();
							miny = i.getMinY();
							maxx = i.getMaxX();
							maxy = i.getMaxY();
							first = false;
						} else {
							if (i.getMinX() < minx) { minx = i.getMinX(); }
							if (i.getMinY() < miny) { miny = i.getMinY(); }
							if (i.getMaxX() > maxx) { maxx = i.getMaxX(); }
							if (i.getMaxY() > maxy) { maxy = i.getMaxY(); }
						}
					}
				}
			}
		}
		if (!first) {
			s.setRange(minx,miny,maxx,maxy);
			return true;
		} else {
			return false;
		}
	}
}
