/*
 * Serves one HTTP GET request, described by an env table of request fields, and writes the reply
 * to the given output stream. executeRequest first gives the URL to a RequestServer registered in
 * HttpDB. Otherwise getResource maps the URL to a local path through the static urlMap, then the
 * WebServer options, then a www/ default, and either opens the file (getFile) or runs an .igs
 * script (executeScript). A script run uses a temporary directory holding an option file, the
 * request body and the output. The opened stream and its length are kept in fields and sent after
 * the response header.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.AppServerMain;
import ch.tormelia.appserver.HttpDB;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.HttpRequest;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.service.ics.client.ClientSession;
import ch.tormelia.appserver.util.CgiUtil;
import ch.tormelia.util.Map;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public class GETRequestHandler implements HTTPRequestHandler {

	/**
	 * Fetched once when the class is first loaded and shared by every handler instance.
	 */
	private static AppServer app =AppServerMain.getAppServer(); 
	private static Random r = new Random();
	private Hashtable env;
	private InputStream in;
	private OutputStream out;
	/**
	 * Opened by getFile or executeScript, then drained and closed by sendFile, which stops after
	 * fileLength bytes, so the two must always describe the same file.
	 */
	private InputStream requestedResource;
	private String url;
	private long fileLength;
	/**
	 * Reset to null in getResource, so executeRequest deletes only a directory chosen by this
	 * request's script run.
	 */
	private String tempDir;
	
	/**
	 * Maps URL prefixes to paths and is checked before the WebServer options; static, so one table
	 * serves all requests through registerUrl and unregisterUrl.
	 */
	public static Map urlMap = new Map(10);
	
	public static void registerUrl(String url, String path) {
		urlMap.put(url, path);
	}
	
	public static void unregisterUrl(String url) {
		urlMap.remove(url); 
	}
	
	    //-------------------------------------------------------

	private GETRequestHandler()
	{
	}
	    //--------------------------------------------------------

	public GETRequestHandler(Hashtable env, InputStream in, OutputStream out)
	{
		this.env=env;
		this.in=in;
		this.out=out;
	}

	    //========================================================
	
	private Hashtable parseQueryParams() {
		String qstring = (String)env.get("Query-String");
		// An empty Map instead of null lets callers merge or pass on the result directly.
		if (qstring==null) return new Map(0);
		return CgiUtil.parseQueryString(qstring);
	}

	    //========================================================
	
	private void setFileLength(String url){
		fileLength = new File(url).length();
	}

	//---------------------------------------------------------

	private boolean getFile() {
		
		try
		{
			// A path that does not exist is swapped for the HTTP_DEFAULT option when that option
			// is set; without it the open below fails and the FileNotFoundException branch runs.
			if (!FileUtil.fileExists(url) && ConfigDB.getOption("HTTP_DEFAULT") != null) {
				url = FileUtil.expandPath(
					ConfigDB.getOption("HTTP_DEFAULT"));
			}

			requestedResource = new DataInputStream(new BufferedInputStream(new FileInputStream(url)));
			setFileLength(url);
		}
		catch(FileNotFoundException e)
		{
			try {
				// A missing .jar is retried from the bin directory under its last segment, e.g.
				// 'lib/x/app.jar' becomes the bin directory plus '/app.jar'; any other missing
				// file, or a failed retry, returns false.
				if (url.toLowerCase().endsWith(".jar")) {
					url = ConfigDB.getBinDir() + url.substring(url.lastIndexOf("/"));
					requestedResource = new DataInputStream(new BufferedInputStream(new FileInputStream(url)));
					setFileLength(url);
					return true;
				}
			} catch (Exception ee) {}
			return false;
		}
		catch(IOException e)
		{
			Log.error("file " + url + " not found", e);
			return false;
		}
       		
		return true;		
	}
	
	    //========================================================
	
	public void mergeHashtables(Hashtable out, Hashtable in) {
		// Later merges win because each put overwrites an existing key; a null table on either
		// side makes the call do nothing.
		if (out == null) return;
		if (in == null) return;
		
		Enumeration e = in.keys();
		while (e.hasMoreElements()) {
		    Object key = e.nextElement();
			out.put(key, in.get(key));
		}
	}
	
	//----------------------------------------------------------------------------------------------

	private boolean createOptionFile(String server_url, Hashtable options) 
	{		
		// Each option becomes one CRLF-terminated line of the form 'name value', with the value
		// left out when empty, after mapping it through app.getMappedPathByURL for the chosen
		// server; optfile and temp_dir are added first so they are written too.
		String optfile = tempDir + "/igs.opt";
		options.put("optfile", optfile);
		options.put("temp_dir", tempDir);
		try	{
			FileOutputStream f = new FileOutputStream(optfile);
			Enumeration e = options.keys();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				// a line break in a name or value would start another option line
				String value = app.getMappedPathByURL(server_url, (String) options.get(name)).trim().replace('\r', ' ').replace('\n', ' ');

				f.write(name.replace('\r', ' ').replace('\n', ' ').getBytes("ISO-8859-1"));				
				if (value != null && !value.equals("")) {
					f.write((" " + value).getBytes("ISO-8859-1"));
				}
				f.write("\r\n".getBytes());
			}	
			f.close();
			return true;
		} catch (Exception e) {
			Log.error("unable to create option file " + optfile, e);			
			return false; 
		}		
	}

	//----------------------------------------------------------------------------------------------
	
	private void saveIgsInput(String tempDir, Hashtable options)
	{
		// Looks for Content-Length as given, then in lower case; with neither, or a length of 0,
		// no input file is made and options gets no input entry. A non-numeric length throws out
		// of here, which executeScript turns into false.
		String cl = "Content-Length";
		if (env.get(cl) == null) {
			cl = cl.toLowerCase();
			if (env.get(cl) == null) {
				return;
			}
		}
		int content_length = Integer.parseInt((String) env.get(cl));
	
		if (content_length == 0) {
			return;
		}
		
		String igsin = tempDir + "/igs_input.dat";
		
		try {	
			int l = 1000;
			byte[] buffer = new byte[l];				
			FileOutputStream body = new FileOutputStream(igsin);
			// Copies exactly content_length body bytes in requests of at most 1000, shrinking the
			// last one, e.g. 2500 bytes are read as 1000, 1000 and 500; an early end of stream
			// leaves a shorter file.
			for (int i = 0; i < content_length; ) 
			{
				if (content_length - i < l) {
					l = content_length - i;
				}
				// a read may return fewer bytes than requested
				int n = in.read(buffer, 0, l);
				if (n < 0) {
					break;
				}
				body.write(buffer, 0, n);
				i += n;
			}
			
			body.flush();
			body.close();
			// Set only once the whole body has been written and closed.
			options.put("input", igsin);
		} catch (Exception e) {
			Log.error("unable to write input file " + igsin, e);
		}
	}
	
	//-------------------------------------------------------------
	
	private boolean executeScript()		
	{
		try	{
			String service = "igs";
			// A null server makes the request end in a 404 from executeRequest.
			String server = app.getFreeServer(service, 0L);
			
			if (server == null) {
				return false;
			}
					
			// With IGS_DEBUG OFF, the default, each run gets a fresh directory that executeRequest
			// deletes afterwards; any other value uses the shared temp directory, which is kept so
			// its files can be inspected.
			if (ConfigDB.getOptionNVL(null, "IGS_DEBUG", "OFF").equals("OFF")) {
				tempDir = FileUtil.createTempDir();
			} else {
				tempDir = ConfigDB.getTempDir();
			}
			
			String logfile = tempDir + "/igs.log";			
			String igs_output = tempDir + "/igs_output.dat";
			String igs_mime_type = tempDir + "/igs_mime_type.dat";
			
			String script = url.replace('\\', '/');

			Map options = new Map(100);
			// Each merge overwrites keys from the ones before it.
			mergeHashtables(options, env);
			mergeHashtables(options, app.getOptions("AppServer"));
			mergeHashtables(options, parseQueryParams());  // takes precedence over env and AppServer
            
			// These fixed entries are put after all merges, so an env field or query parameter
			// with the same name, such as script or output, cannot replace them.
			options.put("cgi", "");
			options.put("silent", "");
			options.put("success", "3501");
			options.put("system_dir", ConfigDB.getSystemDir());
			options.put("user_dir", ConfigDB.getUserDir());
			options.put("data_dir", ConfigDB.getDataDir());

			options.put("script", script);
			options.put("log", logfile);
			options.put("output", igs_output);
			options.put("mime_type", igs_mime_type);

			// Must run before createOptionFile, because it adds the input entry that the option
			// file has to list.
			saveIgsInput(tempDir, options);			
			createOptionFile(server, options);

			ClientSession session = new ClientSession(server);
			
		    // A nonzero result still counts as served when a log exists, so the client gets the
		    // output or the log; the log is first copied to the shared temp directory when the run
		    // used a private one.
		    if (session.executeService(service, options) != 0) {
			    if (!tempDir.equals(ConfigDB.getTempDir())) {
    			    FileUtil.copyFile(logfile, ConfigDB.getTempDir());
				}
        		if (!FileUtil.fileExists(logfile)) return false;
		    }
		    // Reset to text/xml on every run and replaced by the script's stored type when
		    // igs_mime_type.dat exists; the value goes into a static field that HTTPMessage reads
		    // when it writes the .igs header.
		    HTTPMessage.setIgsMimeType("text/xml");
		    if (FileUtil.fileExists(igs_mime_type)) {
    		    String mime_type = (String)SerialInputStream.loadObject(igs_mime_type);
        		if (mime_type == null) {
			        HTTPMessage.setIgsMimeType("text/xml");
        		} else {
			        HTTPMessage.setIgsMimeType(mime_type);
        		}
    		}
		    // Falls back to the log when the script produced no output; a missing log makes the
		    // open throw and the catch return false.
		    if (FileUtil.fileExists(igs_output)) {
			    requestedResource = new DataInputStream(new BufferedInputStream(new FileInputStream(igs_output)));
			    setFileLength(igs_output);
		    } else {
			    requestedResource = new DataInputStream(new BufferedInputStream(new FileInputStream(logfile)));
			    setFileLength(logfile);
		    }
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	    //----------------------------------------------------------------------------------

	private boolean getResource()
	{
		try { 
			this.tempDir = null;
			for (;;) {
				// Only %20 is decoded, repeatedly, e.g. 'my%20dir/a%20b.htm' becomes 'my dir/a
				// b.htm'; other escapes stay as they are.
				int i = url.indexOf("%20");
				if (i < 0) break;
				url = url.substring(0, i) + " " + url.substring(i + 3);
			}
			// Runs after decoding so it checks the same segments that are then mapped to a path.
			if (containsParentSegment(url)) {
				return false;
			}
		
			boolean found = false;
			// The first prefix found in the table's key order wins, not the longest one; the
			// mapped path is used under the root directory when it exists there, otherwise as
			// given.
			Enumeration e = urlMap.keys();
			while(e.hasMoreElements()) {
				String path = (String)e.nextElement();
				if (url.startsWith(path)) {
					String f = (String)urlMap.get(path) + url.substring(path.length());
					if (FileUtil.fileExists(ConfigDB.getRootDir() + "/" + f)) {
						url = ConfigDB.getRootDir() + "/" + f;
					} else {
						url = f;
					}
					found = true;
					break;
				}
			}

			if (!found) {
				Hashtable ws = ConfigDB.getLocalOptions("WebServer");
				e = ws.keys();
				while(e.hasMoreElements()) {
					String path = (String)e.nextElement();
					if (url.startsWith(path)) {
						String f = (String)ws.get(path) + url.substring(path.length());
						if (FileUtil.fileExists(ConfigDB.getRootDir() + "/" + f)) {
							url = ConfigDB.getRootDir() + "/" + f;
						} else {
							url = f;
						}
						found = true;
						break;
					}
				}
			}
			// URLs matching no prefix are looked up under www/.
			if (!found) {
            	url = FileUtil.expandPath("www/" + url);
			}
		    // Only .igs targets are executed; every other path is opened as a plain file.
		    if (url.toLowerCase().endsWith(".igs")) {
			    return executeScript();
		    }
        	return getFile();
		} catch (Exception e) {
			Log.error("Exception in GETRequestHandler::getResource", e);
			return false;
		}
	}

	    //----------------------------------------------------------------------------------

	private static boolean containsParentSegment(String path)
	{
		// Splits on both / and \ and flags a segment that, once trimmed, is made only of two or
		// more dots, e.g. 'a/../b', 'a\ .. \b' and '...' are flagged, while '..x' and '.' are not.
		String[] parts = path.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.startsWith("..") && part.replace('.', ' ').trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	    //----------------------------------------------------------------------------------

	private boolean sendMessage(String message)
	{
		try{
			out.write(message.getBytes());
			out.flush();
		}
		catch(IOException e)
		{
			Log.error("Exception in ClientRequest::sendMessage: " + e);
			return false;
		}	
		return true;
	}

		//-----------------------------------------------------------

	private boolean sendFile()
	{
		// Writes chunks of up to 200000 bytes until fileLength bytes have been sent, and closes
		// the stream both on success and after an IOException.
		int buffersize=200000;
		byte[] buffer=new byte[buffersize];
		long bytes_sent=0;

		try {
			while(bytes_sent < fileLength) {
				int bytes_read = requestedResource.read(buffer,0,buffersize);
				out.write(buffer,0,bytes_read);
				bytes_sent += bytes_read;
			}
		out.flush();
		buffer=null;
			
		requestedResource.close();
		} catch(IOException e) {
			try{ requestedResource.close(); } catch (Exception ee) {}
		return false;
		}

	return true;
	}

		//-----------------------------------------------------------

	public void executeRequest()
	{
		this.url=(String)env.get("URL");
		// A request without a URL entry gets a 404 page at once.
		if (this.url == null) {
			HTTPMessage.writeResponseHeader(out, HTTPMessage.scNotFound);
			return;
		}
		
		// A RequestServer registered for this URL takes the whole request and the file lookup
		// below is skipped; only its error text, if any, is written, as a 200 response typed by
		// the URL's extension.
		RequestServer rs = HttpDB.getGETServer(url);
		if (rs != null) {
			Request r = new HttpRequest();
			r.setService(url);
			r.setPort(url);
			env.put("SERVER_SOFTWARE", "AppServer 1.9e");
			r.setEnv(env);
			r.setParams(parseQueryParams());
			r.setOutputStream(out);

			try {
				rs.execute(r);
			} 
			catch (Exception e) {
			Log.error("server error (get)", e);
				r.setError(HTTPServer.SERVER_ERROR, e.toString());
			}

			if (r.getErrorId() != 0) {
				String error = r.getErrorMessage();
				HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, url, error.length());
				sendMessage(error);				
			}
			return;
		}
		
		// Strips leading '../' pieces and then one leading '/', e.g. '../../docs/a.htm' becomes
		// 'docs/a.htm' and '/x.gif' becomes 'x.gif'.
		while (this.url.startsWith("../")) {
			this.url = this.url.substring(3);
		}
		if(this.url.startsWith("/")) {
			this.url=this.url.substring(1);
		}

		Log.debug("GET");
		Log.debug("   from: " + (String)env.get("Remote-Host"));
		Log.debug("   file: " + this.url);

		if(getResource()) {
			Log.debug("   local : " + this.url);
			// The header's length is the fileLength that getResource set, so sendFile must send
			// exactly that stream.
			HTTPMessage.writeResponseHeader(out, HTTPMessage.scOK, this.url, fileLength);
			sendFile();
			Log.debug("done.");
		} else {
			Log.debug("   local : " + this.url);
			HTTPMessage.writeResponseHeader(out, HTTPMessage.scNotFound);
			Log.debug("not done.");
		}
		// Removes the per-run directory after the reply; the shared temp directory used in IGS
		// debug mode is kept.
		if (tempDir != null && !tempDir.equals(ConfigDB.getTempDir()) ) {
			FileUtil.deleteDirectory(tempDir);
		}
	}

	    //----------------------------------------------------------------
}
