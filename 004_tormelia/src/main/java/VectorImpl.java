/*
 * Serves vector-map requests. execute stores the request, its arguments and its environment in
 * fields, then dispatches on the request ID to a handler. The handler reads positional arguments
 * from those fields and sets results or an error on the same request, so no handler works before
 * execute has run. Handlers compute a price, mount, dismount or delete indexes, find links under a
 * map point, or compute the extent of layers. Link lookups walk the selection's objects through
 * Query and forward points inside PROXY polygons to the server named by the polygon's URL.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.service.geomap.vector.VectorSession;

import java.util.Hashtable;
import java.util.Vector;

public class VectorImpl {
    public static final int INVALID_USER_PASSWORD = 1000;
    public static final int INSUFFICIENT_PRIVILEGE = 1001;
    public static final int NO_ACTIVE_SESSION = 1002;
    public static final int NO_ACTIVE_GRAPHIC_VIEW = 1003;
    public static final int INVALID_ARGUMENTS = 1004;
    public static final int INVALID_USER = 1005;
    public static final int INTERNAL_ERROR = 1006;

    private Request r;
    private Vector arguments;
    private Vector results;
    private Hashtable env;

    /**
     * Argument 0 is the order; the price function's result becomes the request's result.
     */
    public void calculatePrice() {
	IServerOrder o = (IServerOrder)arguments.elementAt(0);
	PriceFunction f = new PriceFunction();
	r.setResults(f.calculatePrice(o));
	Log.message("price for " + o.getProduct().getName() + " calculated on " + GeoMapServer.app.getHost() + ".");
    }

    /**
     * Arguments 0 and 1, the model and dname, go unchanged to MasterIndex.
     */
    public void deleteIndexes() {
	String model = (String)arguments.elementAt(0);
	String dname = (String)arguments.elementAt(1);
    	MasterIndex.deleteIndexes(model, dname);
    }

    public void dismountIndexes() {
	String model = (String)arguments.elementAt(0);
	String dname = (String)arguments.elementAt(1);
    	MasterIndex.dismountIndexes(model, dname);
    }

    public void execute(Request r) {

	this.r = r;
	int reqid = r.getRequestId();
	arguments = r.getArguments(); 
	env = r.getEnv();
	// IDs 1 to 7 select a handler; any other ID sets an interface error on the request.
	switch(reqid) {
	    case 1: calculatePrice(); break;
	    case 2: getFirstLink(); break;
	    case 3: mountIndexes(); break;
	    case 4: dismountIndexes(); break;
	    case 5: deleteIndexes(); break;
	    case 6: getAllLinks(); break;
	    case 7: getFitRange(); break;
	    default:
		Log.error("PriceImpl(): unknown or depricated function " + reqid);
		r.setError(HTTPServer.INTERFACE_ERROR, "unknown or depricated function");
	}
    }

    /**
     * Takes the selection, x and y, plus optional pixel width and height at 3 and 4, defaulting to
     * 600 by 500. Each object under the point is collected as a hashtable of class, id and link;
     * objects with an empty class or URL are skipped.
     */
    public void getAllLinks() {
	IServerSelection s = (IServerSelection)arguments.elementAt(0);
	double x = ((Double)arguments.elementAt(1)).doubleValue();
	double y = ((Double)arguments.elementAt(2)).doubleValue();
	int width = 600;
	int height = 500;
	if(arguments.size() > 3) {
	    width = ((Integer)arguments.elementAt(3)).intValue();
	    height = ((Integer)arguments.elementAt(4)).intValue();
	}
	Query q = new Query(s);
	Vector results = new Vector(10);
	ClientGraphics g = null;
	String ocl = null;
	ClientPolygon p = null;
	String link = "";
	do {
	    g = q.readNextObject();
	    if(g == null) break;
	    if(g instanceof ClientPolygon) {
		p = (ClientPolygon)g;
		ocl = p.getOClass().trim();
		int oid = p.getId();
		if(ocl.equals("")) continue;
		link = p.getURL();
		if(link.equals("")) continue;
		// A PROXY polygon that contains the point forwards the query to the server at its URL; if
		// the remote call fails, the list stays empty and that server adds nothing.
		if(ocl.equals("PROXY")) {
		    if(p.isInside(x, y)) {
			Vector remote_results = new Vector(10);
			do {
			    try {
				String remote_server = p.getURL();
				VectorSession r = new VectorSession(remote_server);
				remote_results = r.getAllLinks(s, x, y);
			    } catch(Exception e) {}
			} while(false);
			if(remote_results.size() > 0) {
			    // remote result is either a flat list of class/link strings or a list of hashtables
			    if(remote_results.elementAt(0).getClass().getName().toUpperCase().indexOf("STRING") > 0) {
				for(int i = 0; i < remote_results.size(); i += 2) {
				    Hashtable h = new Hashtable(3);
				    h.put("class", remote_results.elementAt(i));
				    h.put("id", new Object());
				    h.put("link", remote_results.elementAt(i + 1));
				    results.add(h);
				}
			    } else {
				for(int i = 0; i < remote_results.size(); i++) {
				    results.add(remote_results.elementAt(i));
				}
			    }
			}
		    }
		} else {
		    if(p.isInside(x, y)) {
			Hashtable h = new Hashtable(3);
			h.put("class", ocl);
			h.put("id", new Long(oid));
			h.put("link", link);
			results.add(h);
		    }
		}
	    } else if(g instanceof ClientIcon) {
		ClientIcon i = (ClientIcon)g;
		ocl = i.getOClass().trim();
		int oid = i.getId();
		if(ocl.equals("")) continue;
		link = i.getURL();
		if(link.equals("")) continue;
	 	// An icon counts as hit within 16 pixels converted to selection units: a selection 6000
	 	// units wide drawn 600 pixels wide gives 10 units per pixel, so dx is 160.
	 	double dx = ((s.getMaxX() - s.getMinX()) / width) * 16;
		double dy = ((s.getMaxY() - s.getMinY()) / height) * 16;
		if((Math.abs(x - i.getX()) <= dx) && (Math.abs(y - i.getY()) <= dy)) {
		    Hashtable h = new Hashtable(3);
		    h.put("class", ocl);
		    h.put("id", new Long(oid));
		    h.put("link", link);
		    results.add(h);
		}
	    }
	} while(true);
	if(results.size() == 0) {
	    Log.message("no links found at " + x + "/" + y + " on " + GeoMapServer.app.getHost() + ".");
	} else {
	    Log.message(results.size() + " links generated at " + x + "/" + y + " on " + GeoMapServer.app.getHost() + ".");
	}
	r.setResults(results);
    }

    /**
     * Takes the selection, x and y, an object class, and optional width and height at 4 and 5.
     * Returns a one-element vector holding a link, or "" when nothing matched.
     */
    public void getFirstLink() {
	IServerSelection s = (IServerSelection)arguments.elementAt(0);
	double x = ((Double)arguments.elementAt(1)).doubleValue();
	double y = ((Double)arguments.elementAt(2)).doubleValue();
	String oclass = ((String)arguments.elementAt(3)).trim();
	int width = 600;
	int height = 500;
	if(arguments.size() > 4) {
	    width = ((Integer)arguments.elementAt(4)).intValue();
	    height = ((Integer)arguments.elementAt(5)).intValue();
	}
	Query q = new Query(s);
	ClientGraphics g = null;
	String ocl = null;
	ClientPolygon p = null;
	String link = "";
	ClientIcon i = null;
	// Each hit overwrites link, and the loop reads all objects, so the last hit in read order is
	// returned.
	do {
	    g = q.readNextObject();
	    if(g == null) break;
	    if(g instanceof ClientPolygon) {
		p = (ClientPolygon)g;
		ocl = p.getOClass().trim();
		// A class equal to the requested one is tested below. Empty classes are skipped, and PROXY
		// polygons under the point ask the remote server. With "*", any other non-empty class is
		// tested too.
		if(ocl.equals(oclass)) {
		} else if(ocl.equals("")) {
		    continue;
		} else if(ocl.equals("PROXY")) {
		    if(p.isInside(x, y)) {
			do {
			    try {
				String remote_server = p.getURL();
				VectorSession r = new VectorSession(remote_server);
				// Replaces link with the remote answer; if the call throws, link becomes "",
				// dropping any earlier hit.
				link = r.getFirstLink(s, x, y, oclass);
			    } catch(Exception e) { link = ""; }
			} while(false);
		    }
		    continue;
		} else if(!oclass.equals("*")) {
		    continue;
		}
		if(p.isInside(x, y)) link = p.getURL();
	    } else if(g instanceof ClientIcon) {
		i = (ClientIcon)g;
		ocl = i.getOClass().trim();
		if(ocl.equals(oclass)) {
		} else if(ocl.equals("")) {
		    continue;
		} else if(!oclass.equals("*")) {
		    continue;
		}
		double dx = ((s.getMaxX() - s.getMinX()) / width) * 16;
		double dy = ((s.getMaxY() - s.getMinY()) / height) * 16;
		if((Math.abs(x - i.getX()) <= dx) && (Math.abs(y - i.getY()) <= dy)) link = i.getURL();
	    }
	} while(true);
	if(link.equals("")) {
	    Log.message("no link " + oclass + " found on " + GeoMapServer.app.getHost() + "."); 
	} else {
	    Log.message("link(" + oclass + ") generated on " + GeoMapServer.app.getHost() + ".");
	}
	results = new Vector(1);
	results.addElement(link);
	r.setResults(results);
    }

    /**
     * Argument 0 is a vector of layer names; the result is minX, minY, maxX and maxY of the union
     * of their indexes' extents.
     */
    public void getFitRange() {
	Vector layers = (Vector)arguments.elementAt(0);
	double minX = 0;
	double minY = 0;
	double maxX = 0;
	double maxY = 0;
	boolean first = true;
	for(int i = 0; i < layers.size(); i++) {
	    String layer = (String)layers.elementAt(i);
	    Vector indexes = MasterIndex.getIndexes(layer);
	    // An unknown layer aborts with an interface error and sets no results.
	    if(indexes == null) {
		Log.error("getFitRange(): unknown layer " + layer);
		r.setError(HTTPServer.INTERFACE_ERROR, "unknown layer " + layer);
		return;
	    }
	    for(int j = 0; j < indexes.size(); j++) {
		Index ind = (Index)indexes.elementAt(j);
		if(first) {
		    minX = ind.getMinX();
		    minY = ind.getMinY();
		    maxX = ind.getMaxX();
		    maxY = ind.getMaxY();
		    first = false;
		} else {
		    if(ind.getMinX() < minX) minX = ind.getMinX();
		    if(ind.getMinY() < minY) minY = ind.getMinY();
		    if(ind.getMaxX() > maxX) maxX = ind.getMaxX();
		    if(ind.getMaxY() > maxY) maxY = ind.getMaxY();
		}
	    }
	}
	if(first) {
	    Log.error("getFitRange(): no indexes found for " + layers);
	    r.setError(HTTPServer.INTERFACE_ERROR, "no indexes found for " + layers);
	    return;
	}
	// A zero-width or zero-height extent is widened by 5 units each way, e.g. minX = maxX = 100
	// gives 95 to 105.
	if(minX == maxX) { minX -= 5; maxX += 5; }
	if(minY == maxY) { minY -= 5; maxY += 5; }
	results = new Vector(4);
	results.add(new Double(minX));
	results.add(new Double(minY));
	results.add(new Double(maxX));
	results.add(new Double(maxY));
	r.setResults(results);
    }

    public void mountIndexes() {
	String model = (String)arguments.elementAt(0);
	String dname = (String)arguments.elementAt(1);
    	MasterIndex.mountIndexes(model, dname);
    }
}
