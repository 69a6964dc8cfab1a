/*
 * Dispatches numbered client requests of a session-based geodata shop server to handler methods,
 * each of which reads positional arguments from the request and leaves either a result vector or
 * an error on it. execute stores the request, its arguments and environment in fields, looks up
 * the session and calls one handler, which fills the results field that execute then hands back to
 * the request. Handlers share state through the session: executeQuery records the last query that
 * getImage later applies, and calculatePrice stores price info and options that sendOrder and
 * executeOrder copy onto the order and its job. Image, link and price work is passed to a free
 * "geomap" server, while orders and products become jobs on JobQueue.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.service.geomap.image.ImageSession;
import ch.tormelia.service.geomap.vector.VectorSession;
import ch.tormelia.appserver.util.CgiUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each execute call overwrites r, arguments, env and s, and every handler reads these fields
 * instead of taking parameters, so a public handler only works after execute has set them for the
 * current request.
 */
public class ClientImpl {
/**
 * Error codes from 1000 upward are this class's own; they are set on the request through setError,
 * next to the HTTPServer interface and server error codes used elsewhere.
 */
public final static int INVALID_USER_PASSWORD = 1000;
public final static int INSUFFICIENT_PRIVILEGE = 1001;
public final static int NO_ACTIVE_SESSION = 1002;
public final static int NO_ACTIVE_GRAPHIC_VIEW = 1003;
public final static int INSUFFICIENT_ORDER_ARGUMENTS = 1004;
public final static int INVALID_USER = 1005;
public final static int INTERNAL_ERROR = 1006;
private Request r;
private Session s;
/**
 * Positional request arguments; each handler casts elements by index, so a client must send them
 * in exactly the expected order and types.
 */
private Vector arguments;
/**
 * Reply built by the handler and passed to the request by execute.
 */
private Vector results;
private Hashtable env;
public ClientImpl() {
	super();
}
public void execute(Request r) {
	this.r = r;
	this.arguments = r.getArguments();
	this.env = r.getEnv();
	int reqid = r.getRequestId();
	long sessionid = r.getSessionId();
	
	// get session; only connect requests may come without one
	s = Session.getSession(sessionid);
	// Request id 0 is connect, which creates the session itself, so only that id may reach the
	// switch with s still null.
	if( s == null && reqid != 0 ){
		r.setError(NO_ACTIVE_SESSION, "no active session");
		return;
	}
	if( s != null )
		s.touch();

	// delegate to apropriate method		
	switch( reqid ){
	case 0: 		
		connect(); break;
	case 1: 
		disconnect(); break;
	case 8: 
		getImage(); break;
	case 9:
		executeQuery(); break;
	case 11:
		getFirstLink(); break;
	case 6:
		sendOrder(); break;
	case 10:
		calculatePrice(); break;
	case 12:
		changePassword(); break;
	case 13:
		executeProduct(); break;
	case 14:
		getEvents(); break;
	case 16:
		executeOrder(); break;
	case 17:
		getAllLinks(); break;
	case 18:
		upload(); break;
	case 19:
		cancelPortalOrder(); break;
	case 15:
		searchDataset(); break;
	case 20:
		getOrder(); break;
	default:
		// The default branch returns before setResults, so an unknown id leaves only the error on
		// the request.
		r.setError(HTTPServer.INTERFACE_ERROR, "unknown or depricated function"); return;
	}
	// Reached after every handler, including those that set an error and returned early, so the
	// request gets whatever the results field holds at that point.
	r.setResults(results);	
}
// a copy of the session user without password; the session's own user keeps it
private IServerUser orderUser(){
	// Writing the user out and reading it back through the serial streams yields a separate
	// object, so setPassword below changes only that object.
	java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
	new SerialOutputStream(buffer).write(s.getUser());
	IServerUser u = (IServerUser)new SerialInputStream(new java.io.ByteArrayInputStream(buffer.toByteArray())).read();
	u.setPassword("");
	return u;
}
// cache hash of icons
private Hashtable loadIcons(){
	// get list of file names
	String dir = ConfigDB.getUserDir() + "/www/icons";
	// File.list returns null when the path is not a readable directory.
	String[] icons = (new File(dir)).list();

	// if null, check system directory
	if( icons == null ){
		// The system directory is tried only when the user directory could not be listed; an
		// existing but empty user directory gives an empty array, so an empty Hashtable is
		// returned instead.
		dir = ConfigDB.getSystemDir() + "/www/icons";
		icons = (new File(dir)).list();
	}
	if( icons == null )
		return null;
	
	// create hash
	Hashtable result = new Hashtable(icons.length);
	
	// add icons
	for( int i = 0; i < icons.length; i++ ){
		// The suffix test is case-insensitive: "Map.GIF" is loaded and stored under the key
		// "map.gif".
		if( !(icons[i].toLowerCase().endsWith(".gif")) )
			continue;
		String icon = dir + "/" + icons[i];
		try {
			FileInputStream in = new FileInputStream(icon);
			int length = (int)FileUtil.getFileSize(icon);
			byte[] buffer = new byte[length];
			
			int index = 0;
			// A single read may return fewer bytes than asked for, so reading repeats until the
			// buffer sized from the file length is full.
			while( length > 0 ){
				int len = in.read(buffer, index, length);
				index += len;
				length -= len;
			}
			
			in.close();
			result.put(icons[i].toLowerCase(), buffer);
			buffer = null;
		}
		catch( IOException e ){ }
	}
	
	return result;
}
public void connect() {
	// Arguments are user name, password and an optional client name that defaults to "all".
	String user = (String)arguments.elementAt(0);
	String password = (String)arguments.elementAt(1);
	String client = "all";
	if( arguments.size() > 2 ){
		client = (String)arguments.elementAt(2);
	}

	// connect user
	s = Session.connect(user, password);
	// A null session means the credentials were refused; the remote host is logged only when the
	// environment provides it.
	if( s == null ){
		String remote_host = (String)env.get("Remote-Host");
		if( remote_host != null )
			Log.security("remote host for client request is " + remote_host);
		r.setError(INVALID_USER_PASSWORD, "invalid user/password");
		return;					
	} 

	// user must have CLIENT privileges
	IServerUser u = s.getUser();
	if( !(u.hasClientPrivilege()) ){
		Log.security(u.getName() + " has no CLIENT privilege");
		// The session just opened is disconnected again, so a user without CLIENT privilege keeps
		// no session.
		s.disconnect();		
		r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege");
		return;		
	}
	
	// assemble results vector
	results = new Vector(8);
	results.addElement(new Integer(s.getID()));

	// send preferences
	results.addElement(u.getPreferences());
	
	// send product information
	Vector products = new Vector(10);
	Enumeration e = u.getProducts().elements();
	while( e.hasMoreElements() ){
		String name = (String)e.nextElement();
		IServerProduct p = ProductDB.getProduct(name);
		// A product is kept when it exists and its client is either the requested one or "all";
		// for client "web", products for "all" and "web" pass and one for "desktop" is dropped.
		if( p == null || !(p.getClient().equals(client)) && !(p.getClient().equals("all")) ) 
			continue;
		products.add(p);
	}
	results.addElement(products);
	
	// send query information
	Vector queries = new Vector(10);
	e = u.getQueries().elements();
	while( e.hasMoreElements() ){
		// Query names the user holds but QueryDB does not know are skipped silently.
		Hashtable q = QueryDB.getQuery((String)e.nextElement());
		if( q == null )
			continue;
		queries.add(q);
	}
	results.addElement(queries);

	// send view information
	Hashtable p = u.getPreferences();
	// The layer names of the view named by the "display.view" preference are copied into a new
	// vector before being sent.
	Vector oview = ViewDB.getOldView((String)p.get("display.view"));
	Vector view = new Vector(10);
	e = oview.elements();
	while( e.hasMoreElements() ){
		String name = (String)e.nextElement();
		view.add(name);
	}	
	results.addElement(view);
	results.addElement(u.getPrivileges());

	Vector views = new Vector(10);
	e = u.getViews().elements();
	while( e.hasMoreElements() ){
		String name = (String)e.nextElement();
		Hashtable v = ViewDB.getView(name);
		if( v != null )
			views.add(v);
	}
	results.addElement(views);	
		
	// May add null when no icon directory could be listed.
	results.add(loadIcons());
	
	Log.message("session opened for user " + u.getName() + " at " + (String)env.get("Remote-Host") + "/" + client); 					
}
public void disconnect() {
	// if user's session preferences are not persistent, 
	// disconnect method contains user's preferences
	if( arguments.size() >= 1 ){
		Hashtable preferences = (Hashtable)arguments.elementAt(0);
		IServerUser u = s.getUser();
		if( !(u.hasMultiSessionPrivilege()) ){
			u.setPreferences(preferences);
			UserDB.updateUser(u);
		}
	}
	// disconnect session
	s.disconnect();
	// The user is still read from the session object after disconnect, so the log line can name
	// it.
	Log.message("session closed for user " + s.getUser().getName() + " at " + (String)env.get("Remote-Host")); 					
}
// temporary file id generator for images
static int nextImage = 0;
static Integer sentinel = new Integer(0);
/**
 * Hands out ids in the range 0 to 99; once the counter reaches 100 it is reset to 0.
 */
private int getNextImageId(){
	synchronized( sentinel ){
		if( nextImage < 100 ){
			nextImage = nextImage + 1;
			return nextImage - 1;
		} else {
			nextImage = 0;
			return nextImage;
		}
	}
}
private void getImage() {
	// Arguments are a selection, then width and height as Integers.
	IServerSelection sel = (IServerSelection)arguments.elementAt(0);
	// The user's prefix and file filter are applied to the client's selection, and the query last
	// run through executeQuery, if any, is attached to it.
	sel.setPrefix(s.getUser().getPrefix());	
	sel.setFileFilter(s.getUser().getFileFilter());	
	String lastQuery = s.getLastQuery();
	if( lastQuery != null ){
		sel.setQuery(QueryDB.getQuery(lastQuery));
	}
	int width = ((Integer)arguments.elementAt(1)).intValue();
	int height = ((Integer)arguments.elementAt(2)).intValue();

	// Without a free geomap server the request fails with a server error and nothing is rendered.
	String server = GeoShopServer.app.getFreeServer("geomap", 0L);
	if( server == null ){
		Log.error("no GeoMapServer available");
		r.setError(HTTPServer.SERVER_ERROR, "no GeoMapServer available");
		return;
	}
	
	try{
		// From here on s names the image session, hiding the session field.
		ImageSession s = new ImageSession(server);
		s.setLogger(GeoShopServer.logger);
		// imageRequests counts images currently being rendered by the geomap servers.
		GeoShopServer.imageRequests++;
		
		Hashtable view = ViewDB.getView(sel.getView());
		Vector layers = ViewDB.expandViewLayers(sel);
		Vector ires = s.getImage(sel, width, height, new Hashtable(0), view, layers);

		GeoShopServer.imageRequests--;

		// Reply is the string "unknown", then elements 2 and 0 of the image server's answer.
		results = new Vector(3);		
		results.addElement("unknown");
		results.addElement(ires.elementAt(2));
		results.addElement(ires.elementAt(0));
	} catch( Exception e ){
		r.setError(HTTPServer.SERVER_ERROR, e.toString());
		return; 
	}
}
public void executeQuery() {
	String query = (String)arguments.elementAt(0);
	// Only queries listed for the user may run; the name is stored as last query before execution,
	// so later getImage calls filter by it.
	if( s.getUser().getQueries() == null || !s.getUser().getQueries().contains(query) ){
		r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege to execute query " + query);
		return;
	}
	s.setLastQuery(query);
	Hashtable params = (Hashtable)arguments.elementAt(1);
	
	results = new Vector(1);
	results.addElement(QueryDB.executeQuery(query, params));
}
public void getFirstLink() {
	// Arguments are a selection, x and y as Doubles, and an object class name that is trimmed.
	IServerSelection sel = (IServerSelection)arguments.elementAt(0);
	double x = ((Double)arguments.elementAt(1)).doubleValue();
	double y = ((Double)arguments.elementAt(2)).doubleValue();
	String oclass = ((String)arguments.elementAt(3)).trim();
	// Failures while applying the user's prefix and filter are ignored, leaving the selection as
	// the client sent it.
	try {
		IServerUser u = s.getUser();
		sel.setPrefix(u.getPrefix());	
		sel.setFileFilter(u.getFileFilter());	
	} catch( Exception e ){
	}
	String server = GeoShopServer.app.getFreeServer("geomap", 0L);
	VectorSession s = new VectorSession(server);
	
	try {
		ViewDB.expandViewLayers(sel);
		String link = s.getFirstLink(sel, x, y, oclass);
		// When no link is found, results is not assigned in this method.
		if( link != null ){
			results = new Vector(1);
			results.add(CgiUtil.encodeURL(link));
		}
	} catch( Exception e ){
		r.setError(HTTPServer.SERVER_ERROR, e.toString());
		return; 
	}
}
public void getAllLinks() {
	IServerSelection sel = (IServerSelection)arguments.elementAt(0);
	double x = ((Double)arguments.elementAt(1)).doubleValue();
	double y = ((Double)arguments.elementAt(2)).doubleValue();
	try {
		IServerUser u = s.getUser();
		sel.setPrefix(u.getPrefix());	
		sel.setFileFilter(u.getFileFilter());	
	} catch( Exception e ){
	}
	String server = GeoShopServer.app.getFreeServer("geomap", 0L);
	VectorSession s = new VectorSession(server);
	
	try {
		ViewDB.expandViewLayers(sel);
		// The vector session's answer becomes the reply directly; its links are URL-encoded in
		// place below.
		results = s.getAllLinks(sel, x, y);

		if( results.size()>0 ){
			// Checks the first element's class name; for "java.lang.String" the upper-cased name
			// contains "STRING" at index 10, which selects the string branch.
			if( (results.elementAt(0).getClass().getName()).toUpperCase().indexOf("STRING") > 0 ){
				// strings: every second element is a link
				for( int i=0; i<results.size(); i++ ){
					// Only odd positions 1, 3, 5, and so on are encoded.
					if( (i%2)!=0 ){
						String link = (String)results.elementAt(i);
						results.setElementAt(CgiUtil.encodeURL(link), i);
					}						
				}
			} else {
				// hashtables with a "link" entry
				for( int i=0; i<results.size(); i++ ){
					// Every element is then expected to be a Hashtable whose "link" entry is
					// replaced by its encoded form.
					Hashtable h = (Hashtable)results.elementAt(i);
					String l = (String)h.get("link");
					l = CgiUtil.encodeURL(l);
					h.put("link", l);
					results.setElementAt(h, i);	
				}
			}
		}
	} catch( Exception e ){
		Log.error("exception in getAllLinks", e );	
		r.setError(HTTPServer.SERVER_ERROR, e.toString());
		return; 
	}
}
public void searchDataset() {
	String category = (String)arguments.elementAt(0);
	String subcategory = (String)arguments.elementAt(1);
	String keyword = (String)arguments.elementAt(2);

	results = new Vector(1);
	// The search uses only the user's first product name; a user without products gets an empty
	// vector.
	Vector prods = s.getUser().getProducts();
	if( prods.size() > 0 ){
		results.addElement(QueryDB.searchDataset(category, subcategory, keyword, (String)prods.elementAt(0)));
	} else {
		results.addElement(new Vector(0));
	}
}
/**
 * Completes the order, attaches a passwordless user, applies session price data, renders a
 * preview, confirms, runs the send trigger, writes the price file and queues the job for
 * asynchronous execution.
 */
public synchronized void sendOrder() {
	IServerOrder o = (IServerOrder)arguments.elementAt(0);
	if( !(o.orderInfoIsComplete()) ){
		r.setError(INSUFFICIENT_ORDER_ARGUMENTS, "insufficient order arguments");
		return;
	}

	// make sure password does not end up anywhere in the database
	IServerUser ou = orderUser();
		
	// store user of order
	o.setUserDef(ou);
	o.setUser(s.getUser().getName());

	// copy order price from session
	IServerProduct p = o.getProduct();
	// For a product without a price function any price data left in the session is cleared, so the
	// order is stored with price 0.0 and an empty currency.
	if( p.getPriceFunction() == null ){
		s.setPriceInfo(null);
		s.setPriceOpts(null);
	}
	
	// Price info layout: element 0 is the price as a Double, element 1 the currency, and any
	// further elements are text lines for price.txt.
	Vector pi = s.getPriceInfo();
	if( pi != null ){
		double price = ((Double)pi.elementAt(0)).doubleValue();
		o.setPrice(price);
		String currency = (String)pi.elementAt(1);
		o.setCurrency(currency);
	} else {
		o.setPrice(0.0); 
		o.setCurrency(""); 
	}

	// create new order job
	OrderJob j = new OrderJob(s.getUser().getName(), o, s.getPriceOpts());
	
	// create preview image of the selection 
	Hashtable params = o.getProduct().getParams();
	String imageurl = (String)params.get("selection_url");
	if( imageurl != null ){
		// Keeps the URL from "/image?" on and prefixes the local URL; "/geo/image?a=1" becomes the
		// local URL plus "/image?a=1&image_format=gif&sessionid=" and the session id.
		imageurl = ConfigDB.getLocalURL() + imageurl.substring(imageurl.indexOf("/image?"), imageurl.length()) +
		           "&image_format=gif&sessionid=" + s.getID();
		String selection_image1 = j.getOutputDirHTTP() + "/order.gif";
		String selection_image2 = j.getOutputDirHTTP() + "/order.gif";
		// The second image path is the host URL plus everything from "/download/" on; without that
		// segment both paths stay equal.
		int p1 = selection_image1.indexOf("/download/");
		if (p1 >= 0) {
			selection_image2 = ConfigDB.getHostURL() + selection_image1.substring(p1); 
		}
		// The ORDER_IMAGE option defaults to ON; when off, the image is not saved and both image
		// parameters are set empty.
		if( ConfigDB.getOptionNVL("ORDER_IMAGE","ON").equals("ON") ) {
			RasterUtil.saveURL(imageurl, j.getOutputDirWin() + "/order.gif");
			params.put("selection_image1", selection_image1);
			params.put("selection_image2", selection_image2);
		} else {
			params.put("selection_image1", "");
			params.put("selection_image2", "");
		}
		o.getProduct().setParams(params);
		// The order is stored with the updated parameters before it is confirmed.
		OrderDB.update(o);
	}	

	// confirm order
	if( !j.confirmOrder() ){
		j.deleteFiles();
		results = new Vector(1);
		results.addElement(new Integer(-1));
		return;
	}

	if( j.executeOnSendOrder() == false ){
		r.setError(INTERNAL_ERROR, "unable to run ON_SENDORDER trigger");
		return;
	}

	// create price file
	if( pi != null ){
		String price_file = j.getOutputDirWin() + "/price.txt";
		FileUtil.createFile(price_file);
		Enumeration e = pi.elements();
		// Skips price and currency so that only the remaining text lines go into price.txt.
		e.nextElement(); e.nextElement(); 
		while( e.hasMoreElements() ){
			FileUtil.appendLine(price_file, (String)e.nextElement()); 
		}
	}
	
	// add to asynchronous job queue 
	JobQueue.addJob(j);	
	// Reply is the order number, then the order URL.
	results = new Vector(2);
	results.addElement(new Integer(o.getOrderNo()));
	results.addElement(j.getOrderURL());
}
public synchronized void calculatePrice() {
	IServerOrder o = (IServerOrder)arguments.elementAt(0);

	// contact any geomap server
	String server = GeoShopServer.app.getFreeServer("geomap", 0L);
	VectorSession cs = new VectorSession(server);

	try {
		// execute price function and fill order information
		if( o.getProduct().getFiles().size() > 0 ){
			IServerSelection sel = new IServerSelection();
			DataIndex.setRangeFromFiles(sel, o.getProduct().getFiles());
			o.getProduct().setRange(sel.getMinX(), sel.getMinY(), sel.getMaxX(), sel.getMaxY());			
		}
		o.setUserDef(s.getUser());
		o.setUser(s.getUser().getName());

		// overwrite price parameters from preferences
		Hashtable preferences = s.getUser().getPreferences();
		Enumeration e = preferences.keys();
		while( e.hasMoreElements() ){
			String key = (String)e.nextElement();
			// Preferences whose keys start with "price.", for example "price.discount", overwrite
			// the same keys in the product parameters.
			if( key.startsWith("price.") == false )
				continue;
			o.getProduct().getParams().put(key, preferences.get(key));
		}
			
		// Element 0 is the price info and element 1 the price options; both stay in the session
		// for the next sendOrder or executeOrder.
		Vector pres = cs.calculatePrice(o);
		s.setPriceInfo((Vector)pres.elementAt(0));
		s.setPriceOpts((Hashtable)pres.elementAt(1));

		// return price
		results = new Vector(1);
		results.addElement(s.getPriceInfo());
				
	} catch( Exception e ){
		r.setError(HTTPServer.SERVER_ERROR, e.toString());
		return; 					
	}
}
public synchronized void getOrder() {
	int orderno = ((Integer)arguments.elementAt(0)).intValue();
	IServerOrder o = OrderDB.read(orderno);
	// only the user's own orders
	if( o != null && !s.getUser().getName().equals(o.getUser()) )
		o = null;
	results = new Vector(1);
	results.addElement(o);
}
public void changePassword(){
	String password = (String)arguments.elementAt(0);
	IServerUser u = s.getUser();
	
	results = new Vector(1);

	// The new password goes into the session user and UserDB only with the "change_password"
	// privilege; the reply is a Boolean either way.
	if( u.hasPrivilege("change_password") ){
		u.setPassword(password);
		UserDB.updateUser(u);
		Log.message("user " + u.getName() + " changed his password.");
		results.addElement(new Boolean(true));
	} else {
		Log.security("user " + u.getName() + " can not change his password.");
		results.addElement(new Boolean(false));
	}
}
public synchronized void executeProduct() {
	// Arguments are the product name, minx, miny, maxx, maxy, a parameter table and a vector of
	// input objects.
	String p = (String)arguments.elementAt(0);
	double minx = ((Double)arguments.elementAt(1)).doubleValue();
	double miny = ((Double)arguments.elementAt(2)).doubleValue();
	double maxx = ((Double)arguments.elementAt(3)).doubleValue();
	double maxy = ((Double)arguments.elementAt(4)).doubleValue();
	Hashtable params = (Hashtable)arguments.elementAt(5);
	Vector input = (Vector)arguments.elementAt(6);

	// test if user has privilege to execute product
	String prod = null;
	IServerUser u = s.getUser();
	Vector ps = u.getProducts();
	Enumeration e = ps.elements();
	// prod stays non-null only when a user product equals the requested name, because break leaves
	// the loop on the match.
	while( e.hasMoreElements() ){
		prod = (String)e.nextElement();
		if( !(prod.equals(p)) ){
			prod = null;
			continue;
		}
		break;
	}
	if( prod == null ){
		r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege to execute product " + p);
		return;
	}

	// check if product exists
	IServerProduct product = ProductDB.getProduct(p);
	// An unknown product is reported with the privilege error code as well.
	if( product == null ){
		r.setError(INSUFFICIENT_PRIVILEGE, "unknown product " + p);
		return;
	}

	// create new product job and execute it in the same thread
	ProductJob j = new ProductJob(s.getUser().getName(), product, minx, miny, maxx, maxy, params);
	try {
		FileOutputStream fo = new FileOutputStream(j.getInputFile());
		SerialOutputStream out = new SerialOutputStream(fo);
		// Each input object is serialized in order into the job's input file, which the job reads
		// when it runs.
		for( int i=0; i<input.size(); i++  ){
			out.write(input.elementAt(i));
		}
		fo.close();
	} catch( Exception e1 ){
		r.setError(INTERNAL_ERROR, "unable to create input file for product job " + p);
		return;					
	}
	// waitJob runs the job and blocks until it ends; a nonzero result replies with the job log
	// path and an empty vector.
	if( JobQueue.waitJob(j) != 0 ){
		results = new Vector(2);
		results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");
		results.addElement(new Vector(0));
		return;
	}
	// read results
	Vector res = new Vector(1000);
	try {
		FileInputStream fi = new FileInputStream(j.getOutputFile());
		SerialInputStream in = new SerialInputStream(fi);
		while( true ){
			Object obj = in.read();
			// Objects are read until read returns null.
			if( obj == null ) break;
			res.addElement(obj);
		}
		fi.close();
	} catch( Exception e1 ){
		// A read error is only logged, so the objects read before it are still returned.
		Log.error("error reading output file " , e1);			
	}

	// return execution results
	j.setState(4);
	results = new Vector(2);
	results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");
	results.addElement(res);
}
public synchronized void getEvents() {
	String models = (String)arguments.elementAt(0);
	Long from = (Long)arguments.elementAt(1);
	Long to = (Long)arguments.elementAt(2);
	
	// models is a string and from and to are Longs, passed unchanged to DataIndex; each index
	// found becomes one event.
	Vector indexes = DataIndex.getDataIndexes(models, from, to);

	results = new Vector(indexes.size());
	Enumeration e = indexes.elements();
	while( e.hasMoreElements() ){
		results.addElement(((Index)e.nextElement()).toEvent());
	}
}
/**
 * Same order preparation as sendOrder, without the price function check, preview image or send
 * trigger, and the job runs in the foreground instead of being queued.
 */
public synchronized void executeOrder() {
	IServerOrder o = (IServerOrder)arguments.elementAt(0);
	if( !(o.orderInfoIsComplete()) ){
		r.setError(INSUFFICIENT_ORDER_ARGUMENTS, "insufficient order arguments");
		return;
	}

	// make sure password does not end up anywhere in the database
	IServerUser ou = orderUser();
			
	// store user of order
	o.setUserDef(ou);
	o.setUser(s.getUser().getName());

	// copy order price from session
	Vector pi = s.getPriceInfo();
	if( pi != null ){
		double price = ((Double)pi.elementAt(0)).doubleValue();
		o.setPrice(price);
		String currency = (String)pi.elementAt(1);
		o.setCurrency(currency);
	} else {
		o.setPrice(0.0); 
		o.setCurrency(""); 
	}

	// create and confirm order
	OrderJob j = new OrderJob(s.getUser().getName(), o, s.getPriceOpts());
	if( !j.confirmOrder() ){
		j.deleteFiles();
		// A refused confirmation deletes the job's files and replies with an empty string and 0.
		results = new Vector(2);
		results.addElement("");
		results.addElement(new Integer(0));
		return;
	}
	
	// create price file
	if( pi != null ){
		String price_file = j.getOutputDirWin() + "/price.txt";
		FileUtil.createFile(price_file);
		Enumeration e = pi.elements();
		e.nextElement(); e.nextElement(); 
		while( e.hasMoreElements() ){
			FileUtil.appendLine(price_file, (String)e.nextElement()); 
		}
	}
	
	// execute order in foreground
	if( JobQueue.waitJob(j) != 0 ){
		// A failed run replies only with the log path, one element instead of two.
		results = new Vector(1);
		results.addElement(ConfigDB.getJobLogDir() + "/" + j.getId() + ".log");
		return;
	}
	
	// mark job as executed and return results
	j.setState(4);
	results = new Vector(2);
	// Unlike sendOrder, the URL comes first and the order number second.
	results.addElement(j.getOrderURL());
	results.addElement(new Integer(o.getOrderNo()));
}
public synchronized void upload() {
	// get file name and buffer
	String fname = (String)arguments.elementAt(0);
	// Files go into a per-user upload directory that is created when missing.
	String fdir = ConfigDB.getUploadDir( s.getUser().getName() );
	byte[] buffer = (byte[])arguments.elementAt(1);

	// write buffer to file
	try {
		if( !(FileUtil.directoryExists(fdir)) ){
			FileUtil.createDirectory(fdir);
		}
		String fpath = fdir + "/" + fname;
		// A name such as "../x" that resolves outside the upload directory is rejected; the
		// IOException thrown here becomes the INTERNAL_ERROR below.
		if( !isInsideDirectory(fdir, fpath) ){
			throw new IOException("file " + fname + " is outside of " + fdir);
		}
		FileOutputStream o = new FileOutputStream(fpath);
		o.write(buffer);
		o.flush();
		o.close();
	} catch( Exception e ){
		r.setError(INTERNAL_ERROR, "unable to create file " + fname + " in " + fdir);
	}
	// No results are set, so success shows only as the absence of an error.
	buffer = null;
	System.gc();
}
private static boolean isInsideDirectory(String dir, String path) throws IOException {
	// Canonical paths resolve "." and ".." and symbolic links before the prefix test.
	String base = new File(dir).getCanonicalPath();
	String target = new File(path).getCanonicalPath();
	// The trailing separator stops "/up/bob2/f" from matching base "/up/bob"; the directory itself
	// is not inside it either.
	if( !base.endsWith(File.separator) )
		base = base + File.separator;
	return target.startsWith(base);
}
// cancel order from portal.
public void cancelPortalOrder() {
	// Argument 0 is a Long, unboxed to long.
	long portalorderno = (Long)arguments.elementAt(0);

	Log.message("canceling portal order " + portalorderno + " ...");

	Vector jobs = JobQueue.getJobs();
	for( int i = 0; i < jobs.size(); i++){
		Job j = (Job)jobs.elementAt(i);
		// Every queued order job whose product parameter "portal_orderno" matches is stopped, not
		// only the first.
		if( j instanceof OrderJob ) {
			IServerProduct p = ((OrderJob)j).getOrder().getProduct();
			String ordernos = (String)p.getParams().get("portal_orderno");
			// The int parsed from the parameter is widened to long for the comparison.
			if( ordernos != null && Integer.parseInt(ordernos) == portalorderno ){
				j.stop();
				// retry deleting the stopped job for up to five seconds
				int d = 0;
				try {
					// A second passes before each delete attempt, and the loop ends as soon as
					// JobQueue no longer finds the job.
					while( d<5 ) {
						Thread.sleep(1000);
						JobQueue.deleteJob(j.getId());
						if (JobQueue.getJob(j.getId())==null) {
							break;
						}
						d++;
					}
				} catch( Exception e ){ }
			}
		}
	}
	Log.message("portal order " + portalorderno + " cancelled."); 					
}
}
