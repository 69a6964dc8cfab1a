/*
 * Prices an order by preparing input files for an ICS script run, then reading back what the
 * script wrote. calculatePrice splits the product's price function into a script and an optional
 * model and creates a temp directory. generatePriceInfo queries that model inside the product
 * fence and writes the summed polygon area per rate class, the point count per class and the data
 * files touched. ics.opt then receives the product's string parameters and the run settings. After
 * ICS runs, price.dat and price.opt are read, price.log is copied out, and the temp directory is
 * deleted.
 */
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PriceFunction {
	/**
	 * Set anew by each calculatePrice call; the private path helpers below only give usable paths
	 * while that directory exists.
	 */
	String temp_dir;
	/**
	 * PathIterator.currentSegment writes up to six coordinates into this array.
	 */
	double coords[] = new double[6];
	/**
	 * These fields carry state between successive getSegmentArea calls, and total is also read by
	 * generatePriceInfo, so one instance computes one area at a time.
	 */
	double first_x, first_y;
	double last_x, last_y;
	double x, y;
	double delta;
	double total;
	/**
	 * Sum of the clipped polygon areas, reset when generatePriceInfo starts its scan and written
	 * to ics.opt as "area".
	 */
	double grand_total;
	public PriceFunction() {
	}
	/**
	 * Joins the topic names of all models with commas, in enumeration order. An empty first topic
	 * leaves the result empty, so the next topic starts the list without a leading comma.
	 */
	private String buildTopicString(Vector models) {
		String result = "";
		Enumeration mods = models.elements();
		while (mods.hasMoreElements()) {
			IServerModel m = (IServerModel) mods.nextElement();
			Enumeration topics = m.getTopicNames();
			while (topics.hasMoreElements()) {
				String topic = (String) topics.nextElement();
				if (result.compareTo("")==0) {
					result = topic;
				} else {
					result += ","+topic;
				}
			}
		}
		return result;
	}
	public Vector calculatePrice(IServerOrder o) {
		Vector results = new Vector(2);
		IServerProduct p = o.getProduct();
		String pfunction = p.getPriceFunction();
		// This path returns the three error values directly as the result. The ICS paths below
		// instead return a pair of a price Vector and an options table.
		if (pfunction==null) {
			Log.error("no price function defined for product "+p.getName());
			results.add(new Double(0));
			results.add("SFr");
			results.add("error in price function");
			return results;
		}
		String pscript,pmodel;
		// Splits at the first comma, so "rate,av" gives script "rate" and model "av". A comma at
		// position 0 leaves the whole string as the script.
		int index = pfunction.indexOf(",");
		if (index>0) {
			pscript = pfunction.substring(0,index);
			pmodel = pfunction.substring(index+1);
		} else {
			pscript = pfunction;
			pmodel = "";
		}
		temp_dir = FileUtil.createTempDir();
		// Must follow temp_dir creation, since it writes files there, and must precede the "area"
		// line, which reads grand_total. With an empty model it returns early, so grand_total
		// keeps its earlier value (0 on a new instance) and the .dat files are not created.
		generatePriceInfo(o,pmodel);
		String optfile = temp_dir+"/ics.opt";
		FileUtil.createFile(optfile);
		Enumeration e = o.getProduct().getParams().keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// Only parameters whose value class name contains STRING are written, as "name value"
			// lines.
			String type =o.getProduct().getParams().get(name).getClass().getName().toUpperCase();
			if (type.indexOf("STRING")>=0) {
				String value = (String) o.getProduct().getParams().get(name);
				FileUtil.appendLine(optfile,""+name+" "+value);
			}
		}
		FileUtil.appendLine(optfile,"script "+pscript);
		FileUtil.appendLine(optfile,"product "+p.getName());
		FileUtil.appendLine(optfile,"area "+Math.round(grand_total));
		// Fence rectangle area in product units, e.g. x 0..200 and y 0..50 gives 10000.
		FileUtil.appendLine(optfile,"fence_area "+Math.round((p.getMaxX()-p.getMinX())*(p.getMaxY()-p.getMinY())));
		FileUtil.appendLine(optfile,"user "+o.getUser());
		FileUtil.appendLine(optfile,"topics "+buildTopicString(p.getModels()));
		FileUtil.appendLine(optfile,"polygon_rate "+temp_dir+"/polrate.dat");
		FileUtil.appendLine(optfile,"point_rate "+temp_dir+"/pntrate.dat");
		FileUtil.appendLine(optfile,"files "+temp_dir+"/files.dat");
		FileUtil.appendLine(optfile,"temp_dir "+temp_dir);
		FileUtil.appendLine(optfile,"log "+temp_dir+"/price.log");
		FileUtil.appendLine(optfile,"output "+temp_dir+"/price.dat");
		
		String prefix = (String) p.getParams().get("prefix");
		if (prefix==null) {
			prefix = "";
		}
		FileUtil.appendLine(optfile,"prefix "+prefix);
		ICS ics = new ICS();
		ics.setOpt("opt",optfile);
		// On failure the pair holds an error triple and an empty table, the same shape as on
		// success.
		if (!ics.run()) {
			Log.error("unable to execute price function");
			Vector pi = new Vector(3);
			pi.add(new Double(0));
			pi.add("SFr");
			pi.add("error in price function");
			results.addElement(pi);
			results.addElement(new Hashtable(0));
		} else {
			results.addElement(getResult(temp_dir+"/price.dat"));
			results.addElement(getOptions());
		}
		// The log is copied out before the directory is deleted; both result files were already
		// read above.
		FileUtil.copyFile(temp_dir+"/price.log",ConfigDB.getTempDir());
		FileUtil.deleteDirectory(temp_dir);
		return results;
	}
	private void generatePriceInfo(IServerOrder o, String m) {
		if (m.equals("")) {
			return;
		}
		IServerSelection s = new IServerSelection();
		IServerProduct p = o.getProduct();
		s.setRange(p.getMinX(),p.getMinY(),p.getMaxX(),p.getMaxY());
		s.setPrefix(o.getUserDef().getPrefix());
		s.setFileFilter(o.getUserDef().getFileFilter());
		Area fence = null;
		Hashtable params = p.getParams();
		String selection_polygon = (String) params.get("selection_polygon");
		if (selection_polygon==null) {
			// Fence coordinates are scaled by 1000, the same factor getSegmentArea divides out, so
			// areas come back in product units.
			fence = new Area(new Rectangle2D.Double(1000*p.getMinX(),1000*p.getMinY(),1000*(p.getMaxX()-p.getMinX()),1000*(p.getMaxY()-p.getMinY())));
		} else {
			ClientPolyline pl = new ClientPolyline(0,-1.0F,selection_polygon);
			ClientPolygonRate pg = new ClientPolygonRate();
			pg.append(pl.getX(),pl.getY());
			fence = new Area(pg.getPath1000());
		}

		// Replaces the user prefix set above with the product's selection_prefix, which may be
		// null.
		s.setPrefix(getPrefix(o));
		Vector models = new Vector(1);
		models.add(m);
		s.setParams(models);
		Query q = new Query(s);
		Hashtable polrate = new Hashtable(10);
		Hashtable pntrate = new Hashtable(10);
		Hashtable files = new Hashtable(10);
		grand_total = 0;
		while (true) {
			ClientGraphics g = q.readNextObject();
			if (g==null) {
				break;
			}
			if (g instanceof ClientPolygonRate) {
				ClientPolygonRate pr = (ClientPolygonRate) g;
				// Each polygon is clipped to the fence, and its area is added to the running sum
				// for its rate class.
				Area a = new Area(((ClientPolygonRate) g).getPath1000());
				a.intersect(fence);
				Double val = (Double) polrate.get(pr.getRClass());
				double pval = 0;
				if (val!=null) {
					pval = val.doubleValue();
				}
				double aval = getArea(a);
				polrate.put(pr.getRClass(),new Double(pval+aval));
				// total is the field getArea just set, so it equals aval here.
				grand_total += total;
				// A data file is recorded only when the clipped area exceeds 1e-6.
				if (aval>0.000001) {
					files.put(q.getDataFile(),"");
				}
			} else if (g instanceof ClientPointRate) {
				ClientPointRate pr = (ClientPointRate) g;
				// Point bounds are inclusive, so a point with x equal to maxX is counted.
				if (!(pr.getX() < p.getMinX()) && !(pr.getX() > p.getMaxX()) &&
				    !(pr.getY() < p.getMinY()) && !(pr.getY() > p.getMaxY())) {
				    Integer val = (Integer) pntrate.get(pr.getRClass());
				    int ival;
				    if (val==null) {
				    	ival = 1;
				    } else {
				    	ival = val.intValue()+1;
				    }
				    pntrate.put(pr.getRClass(),new Integer(ival));
				    files.put(q.getDataFile(),"");
				}
			}
		}
		FileUtil.createFile(temp_dir+"/pntrate.dat");
		FileUtil.createFile(temp_dir+"/polrate.dat");
		FileUtil.createFile(temp_dir+"/files.dat");
		// Lines are written as "class value" in Hashtable order, which is unspecified.
		Enumeration e2 = pntrate.keys();
		while (e2.hasMoreElements()) {
			String key = (String) e2.nextElement();
			FileUtil.appendLine(temp_dir+"/pntrate.dat",key+" "+pntrate.get(key));
		}
		Enumeration e1 = polrate.keys();
		while (e1.hasMoreElements()) {
			String key = (String) e1.nextElement();
			FileUtil.appendLine(temp_dir+"/polrate.dat",key+" "+polrate.get(key));
		}
		Enumeration e3 = files.keys();
		while (e3.hasMoreElements()) {
			String key = (String) e3.nextElement();
			FileUtil.appendLine(temp_dir+"/files.dat",key);
		}
	}
	/**
	 * Resets total, then lets getSegmentArea add the area of each closed subpath into it.
	 */
	private double getArea(Shape s) {
		PathIterator pi = s.getPathIterator(null);
		total = 0;
		while (!pi.isDone()) {
			getSegmentArea(pi);
			pi.next();
		}
		return total;
	}
	private long getFenceArea(IServerProduct p) {
		return Math.round((p.getMaxX()-p.getMinX())*(p.getMaxY()-p.getMinY()));
	}
	private String getFiles() {
		return temp_dir+"/files.dat";
	}
	private String getICSOpt() {
		return temp_dir+"/ics.opt";
	}
	/**
	 * Each line of price.opt splits at its first space into key and trimmed value; a line without
	 * a space maps to "". A read error ends the loop and keeps the entries read so far.
	 */
	private Hashtable getOptions() {
		String output = temp_dir+"/price.opt";
		Hashtable opts = new Hashtable(20);
		FileInputStream f = TextFile.open(output);
		if (f==null) {
			return opts;
		}
		try {
			while (true) {
				String buffer = TextFile.readln(f);
				if (buffer==null) {
					break;
				}
				int i = buffer.indexOf(" ");
				if (i<0) {
					opts.put(buffer,"");
				} else {
					opts.put(buffer.substring(0,i),buffer.substring(i+1).trim());
				}
			}
		} catch (Exception e) {
		}
		TextFile.close(f);
		return opts;
	}
	private String getOutput() {
		return temp_dir+"/price.dat";
	}
	private String getPointRate() {
		return temp_dir+"/pntrate.dat";
	}
	private String getPolygonRate() {
		return temp_dir+"/polrate.dat";
	}
	private String getPrefix(IServerOrder o) {
		if (o.getProduct().getParams().get("selection_prefix")==null) {
			return null;
		} else {
			return (String) o.getProduct().getParams().get("selection_prefix");
		}
	}
	/**
	 * The first line is parsed as the price, the second is stored as is, and the rest follow. A
	 * missing or unparsable first line raises an exception that is swallowed, leaving a shorter
	 * Vector.
	 */
	private Vector getResult(String output) {
		FileInputStream f = TextFile.open(output);
		Vector result = new Vector(20);
		if (f==null) {
			Log.error("unable to find price.dat");
			result.add(new Double(0));
			result.add("SFr");
			result.add("error in price function");
			return result;
		}
		try {
			String buffer = TextFile.readln(f);
			Double price = Double.valueOf(buffer);
			result.add(price);
			buffer = TextFile.readln(f);
			result.add(buffer);
			while (true) {
				buffer = TextFile.readln(f);
				if (buffer==null) {
					break;
				}
				result.add(buffer);
			}
		} catch (Exception e) {
		}
		TextFile.close(f);
		return result;
	}
	/**
	 * Sums trapezoids (x - last_x)*(y + last_y)/2 after scaling down by 1000. For
	 * (0,0),(1,0),(1,1),(0,1) in that order, the edges give 0, 0 and -1, and the close gives 0, so
	 * total becomes -1: the sign follows the point order. Other segment types use only their first
	 * coordinate pair.
	 */
	private void getSegmentArea(PathIterator pi) {
		int type = pi.currentSegment(coords);
		x = coords[0]/1000;
		y = coords[1]/1000;
		switch (type) {
			case PathIterator.SEG_MOVETO: {
				first_x = x;
				first_y = y;
				delta = 0;
				break;
			}
			// SEG_CLOSE writes no coordinates, so x and y keep the previous values and last_x is
			// still the final vertex.
			case PathIterator.SEG_CLOSE: {
				//calculate rest of area
				delta += (first_x-last_x)*(first_y+last_y)/2;
				total += delta;
				break;
			}
			default: {
				//calculate area
				delta += (x-last_x)*(y+last_y)/2;
				break;
			}
		}
		last_x = x;
		last_y = y;
	}
}
