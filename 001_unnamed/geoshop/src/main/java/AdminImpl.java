/*
 * Dispatches numbered admin requests to handler methods, each of which reads positional arguments
 * from the request, calls the server's static stores and services, and leaves its answer in the
 * shared results field. execute stores the request, its arguments and its environment in fields,
 * resolves the caller's session, applies the session and admin-privilege checks, and then switches
 * on the request id. Handlers report failure either through r.setError or through a Boolean placed
 * in results. Every handler reads and writes these per-instance fields, so calls on one instance
 * must not overlap.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerJob;
import ch.tormelia.geoshop.server.IServerModel;
import ch.tormelia.geoshop.server.IServerProduct;
import ch.tormelia.geoshop.server.IServerSession;
import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.service.geoshop.upload.UploadSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdminImpl  {
  // return code base
  public static final int INVALID_USER_PASSWORD = 1000;
  /**
   * Codes passed to r.setError. connect uses INVALID_USER_PASSWORD both for bad credentials and
   * for a user without admin privilege.
   */
  public static final int INSUFFICIENT_PRIVILEGE = 1001;
  public static final int NO_ACTIVE_SESSION = 1002;
  public static final int INVALID_USER = 1003;
  public static final int INVALID_USER_SESSION = 1004;
  
  private Request r;
  /**
   * Session looked up by execute from the request's session id. connect replaces it with the newly
   * opened session, and disconnect and deleteFile read it.
   */
  private Session s;
  private Vector arguments;
  /**
   * Stays null unless a handler assigns it. execute passes whatever it holds to the request.
   */
  private Vector results;
  private Hashtable env;
  
  private void error(int errorid, String errormsg) {
    r.setError(errorid, errormsg);
    Log.error(errormsg);
  }
  
  /**
   * Reads the request into the fields first, because every handler reads arguments, env or r
   * instead of taking parameters.
   */
  public void execute(Request r) {
    this.r = r;
    this.arguments = r.getArguments();
    this.env = r.getEnv();
    int reqid = r.getRequestId();
    long sessionid = r.getSessionId();
    s = Session.getSession(sessionid);
    
    // some functions runs without session
    if (s == null && reqid != 0
     && reqid != 24 
     && reqid != 32 
     && reqid < 98) {
    	// Ids 0, 24 and 32, and any id of 98 or more, pass this check without a session. For
    	// example, id 7 with an unknown session id fails here with NO_ACTIVE_SESSION, while id 99
    	// reaches getInfo.
    	r.setError(NO_ACTIVE_SESSION, "no active session");
        return;
    }
   
    // With a session, every id except 0 and 1 needs admin privilege. A failure also disconnects
    // the session, so the client must connect again.
    if (s != null) {
      IServerUser u = s.getUser();
      if (reqid != 0
       && reqid != 1
       && !u.hasAdminPrivilege()) {
        Log.security(u.getName() + " has no ADMIN privilege");
        s.disconnect();
    	r.setError(INSUFFICIENT_PRIVILEGE, "insufficient privilege");
        return;
      }
      // The session is touched only after the privilege check passes and before the handler runs.
      s.touch();
    }
    
    // Ids 16, 24, 25, 30, 31 and 58 to 97 have no case and fall to the default branch.
    switch (reqid) {    
      case 0: connect(); break;
      case 1: disconnect(); break;
      case 2: getLoggedInUsers(); break;
      case 3: createUser(); break;
      case 4: updateUser(); break;
      case 5: deleteUser(); break;
      case 6: getUsers(); break;
      case 7: getModels(); break;
      case 8: getOption(); break;
      case 9: setOption(); break;
      case 10: getJobs(); break;
      case 11: startJob(); break;
      case 12: stopJob(); break;
      case 13: deleteJob(); break;
      case 14: readLog(); break;
      case 15: clearLog(); break;
      case 17: getFiles(); break;    
      case 18: mountFile(); break;
      case 19: dismountFile(); break;
      case 20: deleteFile(); break;
      case 21: enableLogin(); break;
      case 22: enableJobQueue(); break;
      case 23: enableLoader(); break;
      case 26: killUserSession(); break;
      case 27: getOptions(); break;
      case 28: getProducts(); break;
      case 29: getAllPrivileges(); break;
      case 32: getAllViews(); break;
      case 33: setOptions(); break;
      case 34: uploadFile(); break;
      case 35: getAllQueries(); break;
      case 36: saveView(); break;
      case 37: deleteView(); break;
      case 38: saveProduct(); break;
      case 39: deleteProduct(); break;
      case 40: getAllLayerNames(); break;
      case 41: getModuleVersions(); break;
      case 42: readLogTail(); break;
      case 43: shutdown(); break;
      case 44: readJobLog(); break;
      case 45: readJobLogTail(); break;
      case 46: getAllFormats(); break;
      case 47: saveFormat(); break;
      case 48: deleteFormat(); break;
      case 49: getAllTimers(); break;
      case 50: saveTimer(); break;
      case 51: deleteTimer(); break;
      case 52: getAllQueryNames(); break;
      case 53: getAllProductNames(); break;
      case 54: getAllViewNames(); break;
      case 55: getAllModelNames(); break;
      case 56: sendEMail(); break;
      case 57: deleteModel(); break;
      case 98: getLog(); break;
      case 99: getInfo(); break;
      default: 
    // The early return skips setResults, so an invalid id produces only the interface error.
    r.setError(HTTPServer.INTERFACE_ERROR, "invalid function id " + reqid);
        return;
    }
    // Runs after every handler that returns, including those that called setError, so the request
    // gets whatever results the handler left.
    r.setResults(results);
  }

  /**
   * Expects the user name at position 0 and the password at position 1.
   */
  public void connect() {
    String user = (String)arguments.elementAt(0);
    String password = (String)arguments.elementAt(1);
    s = Session.connect(user, password);
    
    if (s == null) {
      String remote_host = (String)env.get("Remote-Host");
      // The remote host is logged only for failed attempts, and only when the environment supplies
      // it.
      if (remote_host != null) Log.security("remote host for admin request is " + remote_host);
      r.setError(INVALID_USER_PASSWORD, "invalid user/password");
      return;        
    }

    // The privilege check uses a separate UserDB lookup. A session that Session.connect opened is
    // closed again if this user lacks admin privilege.
    IServerUser u = UserDB.getUser(user, password);
    if (!u.hasAdminPrivilege()) {
      s.disconnect();
      r.setError(INVALID_USER_PASSWORD, "user has no admin privilege");
      return;
    }
      
    // The single result is the new session id as an Integer, which the client sends back on later
    // requests.
    results = new Vector(1);
    results.addElement(new Integer(s.getID()));
    Log.message("session opened for user " + user + " at " + (String)env.get("Remote-Host"));
  }
  
  public void disconnect() {
    s.disconnect();
    // The user name for the log line is read from s after the disconnect call.
    Log.message("session closed for user " + s.getUser().getName() + " at " + (String)env.get("Remote-Host"));
  }
    
  /**
   * Builds one IServerSession per open session, holding its id, user and last access time.
   */
  public void getLoggedInUsers() {
    Vector sessions = Session.getSessions();
    
    results = new Vector(sessions.size());
    
    Enumeration e = sessions.elements();    
    while (e.hasMoreElements()) {
      Session s = (Session)e.nextElement();
      results.addElement(new IServerSession(s.getID(), s.getUser(), s.getLastAccess()));
    }
  }

  public void createUser() {
    String user = (String)arguments.elementAt(0);
    String password = (String)arguments.elementAt(1);
    
    // A null return is reported as INVALID_USER. On success the created user object is the only
    // result.
    IServerUser u = UserDB.createUser(user, password);
    
    if (u == null) {
      r.setError(INVALID_USER, "invalid user/password");
      return;        
    }

    results = new Vector(1);
    results.addElement(u);
  }
  
  public void updateUser() {
    // Position 0 holds a complete IServerUser object, not a name. A false return from UserDB
    // becomes INVALID_USER.
    IServerUser user = (IServerUser)arguments.elementAt(0);
        
    if (!UserDB.updateUser(user)) {
      r.setError(INVALID_USER, "invalid user");
      return;        
    }
  }
     
  public void killUserSession() {
    // The session id arrives as a Long, while job ids elsewhere arrive as Integer. An unknown id
    // yields INVALID_USER_SESSION and an error log entry.
    Long sessionId = (Long)arguments.elementAt(0);
    
    Session s = Session.getSession(sessionId); 
    if (s == null) {
        r.setError(INVALID_USER_SESSION, "invalid user session");
        Log.error("unable to kill session "+sessionId);
    } else {
        s.disconnect();
        Log.message("session " + sessionId + " killed.");
    }
  }
  
  public void deleteUser() {
    // A false return from UserDB.deleteUser is reported as INVALID_USER.
    String user = (String)arguments.elementAt(0);
    
    if (!UserDB.deleteUser(user)) {
      r.setError(INVALID_USER, "invalid user");
      return;        
    }
  }
 
  /**
   * This handler and the similar list getters below return the store's vector directly as results,
   * with no copying or filtering here.
   */
  public void getUsers() {
    results = UserDB.getUsers();
  }
  
  public void getAllPrivileges() {
    results = UserDB.getAllPrivileges();
  }
 
  public void getAllLayerNames() {
    results = ViewDB.getAllLayerNames();
  }
 
  public void getAllViews() {
    results = ViewDB.getViews();
  }
  
  public void getAllViewNames() {
    results = ViewDB.getAllViewNames();
  }
       
  public void saveView() { 
    // The view arrives as a Hashtable at position 0, and the save result is not reported back.
    Hashtable view = (Hashtable)arguments.elementAt(0); 
    ViewDB.saveView(view); 
  } 
           
  public void deleteView() { 
    String view = (String)arguments.elementAt(0); 
    ViewDB.deleteView(view);
  }
  
  public void getAllFormats() {
    results = FormatDB.getFormats();
  }
       
  public void saveFormat() { 
    // Formats are saved from a Hashtable and deleted by the extension string at position 0.
    Hashtable format = (Hashtable)arguments.elementAt(0); 
    FormatDB.saveFormat(format); 
  } 
          
  public void deleteFormat() { 
    String extension = (String)arguments.elementAt(0); 
    FormatDB.deleteFormat(extension);
  }

  public void getAllTimers() {
    results = TimerDB.getTimers();
  }
       
  public void saveTimer() { 
    // Timers are saved from a Hashtable and deleted by name.
    Hashtable timer = (Hashtable)arguments.elementAt(0); 
    TimerDB.saveTimer(timer); 
  } 
          
  public void deleteTimer() { 
    String name= (String)arguments.elementAt(0); 
    TimerDB.deleteTimer(name);
  }

  public void getAllQueries() {
    results = QueryDB.getAllQueries(false);
  }
  
  public void getAllQueryNames() {
    results = QueryDB.getAllQueryNames();
  }
      
  public void saveProduct() {
    // Products are saved from an IServerProduct object and deleted by name.
    IServerProduct p = (IServerProduct)arguments.elementAt(0);
  	ProductDB.saveProduct(p);
  }
         
  public void deleteProduct() {
    String name = (String)arguments.elementAt(0);
  	ProductDB.deleteProduct(name);
  }
         
  /**
   * Keeps only models whose directory exists under the pool dir. For example, model "a" is listed
   * only if <pool>/a exists.
   */
  public void getModels() {
  	Vector models = ModelDB.getModels();
	results = new Vector(models.size());
  	for (int i = 0; i < models.size(); i++) {
      IServerModel m = (IServerModel)models.elementAt(i);
      if (FileUtil.directoryExists(ConfigDB.getPoolDir() + "/" + m.getModelName())) {
    	results.add(models.elementAt(i));
      }
    }
  } 
  
  /**
   * Applies the same pool-directory filter as getModels, but returns model name strings instead of
   * model objects.
   */
  public void getAllModelNames() {
  	Vector model_names = ModelDB.getModels();
	results = new Vector(model_names.size());
  	for (int i = 0; i < model_names.size(); i++) {
      IServerModel m = (IServerModel)model_names.elementAt(i);
      if (FileUtil.directoryExists(ConfigDB.getPoolDir() + "/" + m.getModelName())) {
        results.add(m.getModelName());
      }
    }
  } 
        
  /**
   * Returns false while DataIndex.getFiles2 still lists files for the model. Otherwise it removes
   * the model's per-layer directories, its pool directory and its .ili file, then returns true.
   */
  public void deleteModel() {
	String model = (String)arguments.elementAt(0);
    Vector files = DataIndex.getFiles2(model);
	if (files.size() > 0) {
	  Log.message("deleteModel(" + model + "): delete all model data first");
	  results = new Vector(1); 
	  results.add(new Boolean(false));
	  return;
	}
	Vector layers = ViewDB.getAllLayerNames();
	for (int i = 0; i < layers.size(); i++) {
	  // Builds one path per layer, <layers>/<layer>/<model>, and deletes that directory.
	  FileUtil.deleteDirectory(ConfigDB.getLayersDir() + "/" + layers.elementAt(i) + "/" + model);
    }
	FileUtil.deleteDirectory(ConfigDB.getPoolDir() + "/" + model);
	FileUtil.deleteFile(ConfigDB.getModelDir() + "/" + model + ".ili");
    results = new Vector(1); 
    results.add(new Boolean(true));
  }
 
  public void getProducts() {
  	results = ProductDB.getProducts();
  }
  
  public void getAllProductNames() {
    results = ProductDB.getAllProductNames();
  }
  
  public void getOption() {
    // Reads the module and option names at positions 0 and 1, and returns the value as the single
    // result.
    String module = (String)arguments.elementAt(0);
    String option = (String)arguments.elementAt(1);    
    results = new Vector(1); 
    results.addElement(GeoShopServer.app.getOption(module, option));
  }
  
  public void getOptions() {
    results = new Vector(1); 
    results.addElement(GeoShopServer.app.getOptions());
  }

  /**
   * Reads module, option and value from positions 0, 1 and 2, and returns no result.
   */
  public void setOption() {
    String module = (String)arguments.elementAt(0);
    String option = (String)arguments.elementAt(1);    
    String value = (String)arguments.elementAt(2);    
    GeoShopServer.app.setOption(module, option, value);
  }

  public void setOptions() {
    // All options arrive in one Hashtable and are handed to the application together.
    Hashtable options = (Hashtable)arguments.elementAt(0);
    GeoShopServer.app.setOptions(options);
  }

  /**
   * Copies each job's id, info and state into an IServerJob.
   */
  public void getJobs() {
    Vector jobs = JobQueue.getJobs();
    
    results = new Vector(jobs.size());
    
    Enumeration e = jobs.elements();    
    while (e.hasMoreElements()) {
      Job b = (Job)e.nextElement();
      results.addElement(new IServerJob(b.getId(), b.getInfo(), b.getState()));
    }
  }

  /**
   * Returns false for an unknown job or for a job in state 3. Otherwise it reloads the job, sets
   * its state to 2 and returns true.
   */
  public void startJob() {
    int jobid = ((Integer)arguments.elementAt(0)).intValue();
    results = new Vector(1);
    
    Job b = JobQueue.getJob(jobid);
    if (b == null) {
      results.addElement(new Boolean(false));
      return;
    }
    
    if (b.getState() == 3) {
      results.addElement(new Boolean(false));
      return;
    }
    
    b.reload();
    b.setState(2);
    
    results.addElement(new Boolean(true));
  }
  
  /**
   * Returns false only when the job id is unknown. Otherwise it calls stop and returns true.
   */
  public void stopJob() {
    int jobid = ((Integer)arguments.elementAt(0)).intValue();
    results = new Vector(1);
    
    Job b = JobQueue.getJob(jobid);
    if (b == null) {
      results.addElement(new Boolean(false));
      return;
    }
    
    b.stop();
    results.addElement(new Boolean(true));
  }
  
  public void deleteJob() {
    int jobid = ((Integer)arguments.elementAt(0)).intValue();
    results = new Vector(1);
    
    Job b = JobQueue.getJob(jobid);
    if (b == null) {
      results.addElement(new Boolean(false));
      return;
    }

    // The result is the Boolean that JobQueue.deleteJob returns, so it can be false even when the
    // job exists.
    results.addElement(new Boolean(JobQueue.deleteJob(jobid)));
  }
    
  /**
   * Only sets an empty result vector; this method itself takes no other action.
   */
  public void shutdown() {
	  results = new Vector(0);
  }
  
  public void readLog() {
	  // Six Boolean flags in this order select the DEBUG, MESSAGE, WARNING, ERROR, SYSERR and
	  // SECURITY lines.
	  boolean debug = ((Boolean)arguments.elementAt(0)).booleanValue();
	  boolean message = ((Boolean)arguments.elementAt(1)).booleanValue();
	  boolean warning = ((Boolean)arguments.elementAt(2)).booleanValue();
	  boolean error = ((Boolean)arguments.elementAt(3)).booleanValue();
	  boolean syserror = ((Boolean)arguments.elementAt(4)).booleanValue();
	  boolean security = ((Boolean)arguments.elementAt(5)).booleanValue();
	  
      FileInputStream f = Log.getLogFile();
      // A missing log file is reported as a one-line result, not through setError.
      if (f == null) {
        results = new Vector(1); 
        results.addElement("logfile not found.");
        return;
      }
        
      BufferedReader log = new BufferedReader(new InputStreamReader(f));
      
      results = new Vector(1000); 
      String lineBuffer = null;    
        
      try {
        while (true) {
          lineBuffer = log.readLine();
          if (lineBuffer == null) {
              log.close();
              break;
          }
        	  
          // lines without a type are always kept
          int index = lineBuffer.indexOf(",");
      	  if (index >= 0) {
              // The type is the text before the first comma. For example, "ERROR,disk full" yields
              // "ERROR".
              String type = lineBuffer.substring(0, index);
              // skip deselected and unknown types
              if ((type.compareTo("DEBUG") == 0 && !debug) 
				 || (type.compareTo("MESSAGE") == 0 && !message)
				 || (type.compareTo("WARNING") == 0 && !warning) 
				 || (type.compareTo("ERROR") == 0 && !error)
				 || (type.compareTo("SYSERR") == 0 && !syserror)
				 || (type.compareTo("SECURITY") == 0 && !security)
				 || (type.compareTo("DEBUG") != 0
				  && type.compareTo("MESSAGE") != 0
				  && type.compareTo("WARNING") != 0
				  && type.compareTo("ERROR") != 0
				  && type.compareTo("SYSERR") != 0
				  && type.compareTo("SECURITY") != 0)) {
					continue;
              }
          }
                            
            // Backslashes become slashes and single quotes become double quotes. For example,
            // C:\a\it's becomes C:/a/it"s.
            results.addElement(lineBuffer.replace('\\', '/').replace('\'', '"'));
        }  
      } catch (IOException e) {        
        // On a read error, the lines gathered so far are replaced by a single message.
        results = new Vector(1); 
        results.addElement("error reading logfile " + Log.getLogFile());
      }
  }

  /**
   * Uses the same six flags as readLog, applied to the application's in-memory tail. Unlike
   * readLog, it drops lines without a comma and lines of unknown type.
   */
  public void readLogTail() {
	  boolean debug = ((Boolean)arguments.elementAt(0)).booleanValue();
	  boolean message = ((Boolean)arguments.elementAt(1)).booleanValue();
	  boolean warning = ((Boolean)arguments.elementAt(2)).booleanValue();
	  boolean error = ((Boolean)arguments.elementAt(3)).booleanValue();
	  boolean syserror = ((Boolean)arguments.elementAt(4)).booleanValue();
	  boolean security = ((Boolean)arguments.elementAt(5)).booleanValue();
	  
      Vector l = GeoShopServer.app.getLogTail();
      results = new Vector(l.size()); 
      
      for (int i = 0; i < l.size(); i++) {
      	String buffer = (String)l.elementAt(i);
          
       	int index = buffer.indexOf(",");
     	if (index < 0) continue;
     		  
        String type = buffer.substring(0, index);
        // The quote and slash replacement runs after the type is cut off, so the type test uses
        // the raw text.
        buffer = buffer.replace('\\', '/').replace('\'', '"');
        if (debug && type.equals("DEBUG")) 
        	results.addElement(buffer);
		else if (message && type.equals("MESSAGE"))
			results.addElement(buffer);
		else if (warning && type.equals("WARNING")) 
			results.addElement(buffer);
		else if (error && type.equals("ERROR"))
			results.addElement(buffer);
		else if (syserror && type.equals("SYSERR"))
			results.addElement(buffer);
		else if (security && type.equals("SECURITY"))
			results.addElement(buffer);
      }
  }

  public void readJobLog() {
	  int id = ((Integer)arguments.elementAt(0)).intValue();
	  Job j = JobQueue.getJob(id);
	  // An unknown job returns without assigning results.
	  if (j == null) return;
	  results = new Vector(1000); 
	  String lineBuffer = null;    
      try {
	    // Returns every line of the job's own log without type filtering. Any exception, such as a
	    // missing file, gives a one-line message.
	    BufferedReader log = new BufferedReader(new InputStreamReader(new FileInputStream(j.getLogFile())));
        while (true) {
          lineBuffer = log.readLine();
          if (lineBuffer == null) break;
          results.addElement(lineBuffer.replace('\\','/').replace('\'','"'));
        }
        log.close();
      } catch (Exception e) {        
        results = new Vector(1); 
        results.addElement("error reading logfile " + j.getLogFile());
      }
  }

  /**
   * An unknown job gives an empty result. Otherwise a 100-slot ring buffer keeps only the last 100
   * lines of the job log.
   */
  public void readJobLogTail() {
	  int id = ((Integer)arguments.elementAt(0)).intValue();
	  Job j = JobQueue.getJob(id);
	  if (j == null) {
	    results = new Vector(0);
		return;
	  }
	  int buffer_pos = 0;
	  int buffer_size = 100;
	  results = new Vector(buffer_size); 
	  String[] buffer = new String[buffer_size];
      String lineBuffer = null;    
      try {
	    BufferedReader log = new BufferedReader(new InputStreamReader(new FileInputStream(j.getLogFile())));
	    for (int i = 0; i < buffer_size; i++) buffer[i] = null;
        while (true) {
          lineBuffer = log.readLine();
          if (lineBuffer == null) break;
          
          if (buffer_pos >= buffer_size) buffer_pos = 0; 
          buffer[buffer_pos] = lineBuffer;
          
 		  buffer_pos++;
        }
        log.close();
      } catch (Exception e) {        
      }
      
	  // nothing read
	  if (buffer_pos == 0) return;
	  
	  // copy the buffer from buffer pos
	  int i = buffer_pos;
	  do {
        if (i >= buffer_size) i = 0; 
	    if (buffer[i] != null) results.addElement(buffer[i].replace('\\','/').replace('\'','"'));
	    i++;
      } while (i != buffer_pos);
  }

  public void clearLog() {
    Log.clear();
  }
  
  public void enableLogin() {
    // true enables login and false disables it. enableJobQueue and enableLoader below follow the
    // same pattern.
    boolean enable = ((Boolean)arguments.elementAt(0)).booleanValue();
    if (enable) {
      Session.enableLogin();
    } else {
      Session.disableLogin();
    }
  }
    
  public void enableJobQueue() {
    boolean enable = ((Boolean)arguments.elementAt(0)).booleanValue();
    if (enable) {
      JobQueue.enable();
    } else {
      JobQueue.disable();
    }
  }
    
  public void enableLoader() {
    boolean enable = ((Boolean)arguments.elementAt(0)).booleanValue();
    if (enable) {
      Loader.enable();
    } else {
      Loader.disable();
    }
  }
    
  public void getFiles() { 
    results = DataIndex.getFiles(); 
  } 

  public void mountFile() {
    // Mounting, dismounting and uploading each take the model at position 0 and the file at
    // position 1, and return no result.
    String model = (String)arguments.elementAt(0);
    String file = (String)arguments.elementAt(1);
    DataIndex.mount(model, file);
  }

  public void dismountFile() {
    String model = (String)arguments.elementAt(0);
    String file = (String)arguments.elementAt(1);
    DataIndex.dismount(model, file);
  }
  
  /**
   * Runs its steps in a fixed order: adjust the name, check privilege, delete on the portal
   * server, queue delete jobs, and finally delete from the local data index.
   */
  public void deleteFile() {
    String model = (String)arguments.elementAt(0);
    String file = (String)arguments.elementAt(1);
    
    IServerUser u = s.getUser();
    String user = u.getName();
    String prefix = u.getPrefix();
    
    // The user's prefix is prepended unless the name already starts with it, ignoring case. For
    // example, prefix "ab_" turns "x.itf" into "ab_x.itf" but leaves "AB_x.itf" as it is.
    if (prefix != null && !file.toLowerCase().startsWith(prefix.toLowerCase())) {
		file = prefix + file;
    }
    	
    Log.message("delete file " + model + ":" + file);
    // Passes for admins and for users holding the privilege "upload_" plus the model name.
    if (!u.hasAdminPrivilege() 
    && !u.hasPrivilege("upload_" + model)) {
      String message = "user " + user + " has no privilege to delete " + model + ":" + file;
      r.setError(INSUFFICIENT_PRIVILEGE, message);
      Log.security(message);
      return;
    }
        
    // delete the file on the portal server
    String portal_server = PortalServer.getPortalServer(model);        
    if (portal_server != null) {
      if (!portal_server.startsWith("http://")) {
        // is there a port ?
        int index = portal_server.indexOf(":");
        if (index == -1) {
          portal_server = "http://" + portal_server + ":3501";
        } else if (index > 0) {
          portal_server = "http://" + portal_server;
        }
      }
      
      String portal_user = PortalServer.getPortalUser();
      String portal_password  = PortalServer.getPortalPassword();
      
      // If the remote delete fails, the method stops before any jobs are queued and before the
      // local delete. It reports the failure with NO_ACTIVE_SESSION.
      try {
        UploadSession us = new UploadSession();
        us.connect(portal_server, portal_user, portal_password);
        us.deleteFile(model, file);
        us.disconnect();
      } catch (Exception e) {
        String message = "can not delete " + model + ":" + file + " on remote server " + e;
        r.setError(NO_ACTIVE_SESSION, message);
        Log.error(message);
        return;
      }
    }    
  
    // run a delete job
    if (ConfigDB.getOptionNVL("DELETE_JOBS", "ON").equals("ON")) {
        // Queues one DeleteJob per option Hashtable, first for "on_upload" and then for
        // "post_upload". The lookup uses the file name part of the path.
        Vector sopts = FormatDB.getJobOptions("itf", "on_upload", user, FileUtil.getFileName(file), model);
        if (sopts != null) {
          for (int i = 0; i < sopts.size(); i++){
          	Hashtable sopt = (Hashtable)sopts.elementAt(i);
            JobQueue.addJob(new DeleteJob(user, model, file, sopt));
          }
        }
          
        sopts = FormatDB.getJobOptions("itf", "post_upload", user, FileUtil.getFileName(file), model);
        if (sopts != null) {        
        	for (int i = 0; i < sopts.size(); i++){
            Hashtable sopt = (Hashtable)sopts.elementAt(i);
            JobQueue.addJob(new DeleteJob(user, model, file, sopt));
        	}
        }
     }
       
    // delete file
    DataIndex.delete(model, file);
  }
    
  public void uploadFile() {
    String model = (String)arguments.elementAt(0);
    String file = (String)arguments.elementAt(1);
    DataIndex.upload(model, file);
  }
  
  /**
   * Returns raw log lines with no type filter and no character replacement. A missing file gives
   * an empty result, and an IOException keeps the lines read so far.
   */
  public void getLog() {
      try {
        results = new Vector(1000);
        FileInputStream f = Log.getLogFile();
        if (f == null) return;
          
        BufferedReader log = new BufferedReader(new InputStreamReader(f));
        while (true) {
          String lineBuffer = log.readLine();
          if (lineBuffer == null) break;
          results.addElement(lineBuffer);
        }  
        log.close();
      } catch (IOException e) {
      }      
  }
  
  /**
   * Converts bytes to megabytes rounded to one decimal. For example, 1600000 bytes gives 15.26 +
   * 0.5, cut to 15, which is 1.5.
   */
  private double mb(long bytes) {
    return (int)(bytes / 1024.0 / 1024.0 * 10 + 0.5) / 10.0;
  }
    
  /**
   * Returns seven text lines. The vector grows beyond its initial capacity of one as lines are
   * added.
   */
  public void getInfo() {    
    results = new Vector(1);    
    			    
    results.addElement("errors " + Log.getErrorCount());
    results.addElement("jobs executing " + JobQueue.getExecutingCount());
    results.addElement("jobs waiting " + JobQueue.getWaitCount());
    results.addElement("jobs stopped " + JobQueue.getStoppedCount());
    results.addElement("jobs finished " + JobQueue.getJobCount());
    results.addElement("pending image requests " + GeoShopServer.imageRequests);
    results.addElement("memory used=" + mb(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()) 
                  + " maxused=" + mb(GeoShopServer.maxMemory) + " free=" + mb(Runtime.getRuntime().freeMemory()) 
                  + " total=" + mb(Runtime.getRuntime().totalMemory()) + " (in megabytes)");
    // Usable space divided by 1048576 gives whole megabytes, with the fraction truncated.
    results.addElement("free disk space " + (int)(new File(ConfigDB.getDataDir()).getUsableSpace()/1048576) + " megabytes");
    results.addElement("processors " + Runtime.getRuntime().availableProcessors());
  }
  
  public void getModuleVersions() {    
    results = new Vector(1); 
    results.addElement(GeoShopServer.app.getModuleVersions());
  }
  
  public void sendEMail() {
    // Returns false when the file at position 2 does not exist or when sending fails, and true
    // otherwise.
    String to = (String)arguments.elementAt(0);
    String subject = (String)arguments.elementAt(1);
    String filename = (String)arguments.elementAt(2);
    
    results = new Vector(1); 
    if (!FileUtil.fileExists(filename)) {
      Log.error("sendEMail(): file " + filename +" not found.");
      results.addElement(new Boolean(false));    
	}                  
    else {
	  if (GeoShopServer.app.sendEMail(to, subject, filename)) {
        results.addElement(new Boolean(true));    
	  }
	  else {
        results.addElement(new Boolean(false));    
      }
	}            
  }
}
