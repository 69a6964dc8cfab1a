import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * this class represents a session.
 * For each user a session is stored. The user can perform different
 * tasks as long as the session is valid. A session can time out.
 * 
 */
public class Session implements Serial {

	/**
	 * Until enableLogin() is called, connect() admits only users with the admin privilege.
	 */
	private static boolean login = false;
	/**
	 * All live sessions. restoreSessions() and verifySessions() replace this Vector rather than
	 * editing it, so a Vector returned earlier by getSessions() does not see later changes.
	 */
	private static Vector sessions;
	static
	{
		sessions = new Vector(10);
	}

	private int id = 0;
	private IServerUser user = null;
	private long time = 0;
	private long last_access = 0;
	private Vector price_info = null;
	private Hashtable price_opts = null;
	private String last_query = null;
	private Hashtable params = new Hashtable(0);
	
	/**
	 * write this object to a serial output stream.
	 * @param o the output stream for serializing this object
	 */
	public void writeTo(SerialOutputStream o)
	{
		// Only id, user and the two times are written. Price info, price options, last query and
		// params are not stored.
		o.openComplexObject("Session");
		o.write2("id", new Integer(id));
		o.write2("user", user);
		o.write2("time", new Long(time));
		o.write2("last_access", new Long(last_access));
		o.closeComplexObject();
	}
	
	/**
	 * read this object from a serial input stream.
	 * @param i the input stream containing information
	 *   to describe this object
	 * @return an object instance
	 */
	public Object readFrom(SerialInputStream i)
	{
		// The fields that are never written are reset, so a read session starts with them empty.
		time = 0;
		last_access = 0;
		price_info = null;
		price_opts = null;
		last_query = null;
		params = new Hashtable(0);
				
		while ( true )
		{
			// Reading stops at "}" or at the end of the stream. Values under unknown names are
			// read and dropped, so the parse stays in step.
			String t = i.readNextToken();
			if ( t == null )
				break;
			if ( t.compareTo("}") == 0 )
				break;
			if ( t.compareTo("id") == 0 )
				id = ((Integer)i.read()).intValue();
			else
			if ( t.compareTo("user") == 0 )
				user = (IServerUser)i.read();
			else
			if ( t.compareTo("time") == 0 )
				time = ((Long)i.read()).longValue();
			else
			if ( t.compareTo("last_access") == 0 )
				last_access = ((Long)i.read()).longValue();
			else
				i.read();
		}
		return this;
	}

	/**
	 * create and return the next session id.
	 * session ids are random positive numbers.
	 * The algorithm guarantees uniqueness of
	 * all session ids.
	 * @return an integer package describing the next
	 *   session id.
	 */
	static Random r = new SecureRandom();
	/**
	 * This is synchronized on the class. It draws numbers until one is not used by any session in
	 * the current list. Negative draws are skipped, so zero is possible.
	 */
	private static synchronized int getNextId()
	{
		int rnum = 0;
		
		while ( true )
		{
			rnum = r.nextInt();
			if ( rnum < 0 )
				continue;
			boolean found = false;
			Enumeration e = sessions.elements();
			while ( e.hasMoreElements() )
			{
				Session ss = (Session)e.nextElement();
				if ( ss.id == rnum )
				{
					found = true;
					break;
				}
			}
			if ( !found )
				break;
		}
		return rnum;
	}
	
	/**
	 * save all sessions as a file in the temp directory.
	 */
	public static void saveSessions()
	{
		// The save happens only when RESTORE_SESSIONS is ON, which is the default. The message is
		// logged either way.
		if ( ConfigDB.getOptionNVL("RESTORE_SESSIONS", "ON").equals("ON") )
			SerialOutputStream.saveObject(
				ConfigDB.getTempDir() + "/sessions.dat",sessions);
		Log.message("sessions saved.");
	}
	
	/**
	 * restore all sessions as a file in the temp directory.
	 */
	public static void restoreSessions()
	{
		if ( ConfigDB.getOptionNVL("RESTORE_SESSIONS", "ON").equals("ON") )
		{
			// A null result falls back to an empty list. The file is deleted after loading, so a
			// second restore without a new save finds nothing.
			sessions = (Vector)SerialInputStream.loadObject(
				ConfigDB.getTempDir() + "/sessions.dat");
			if ( sessions == null )
				sessions = new Vector(10);
			FileUtil.deleteFile(ConfigDB.getTempDir() + "/sessions.dat");
		}
		Log.message("sessions restored.");
	}
	
	/**
	 * set the optional parameter hashtable associated to a 
	 * user session.
	 * @param params the hashtable containing the parameters 
	 */
	public void setParams(Hashtable params)
	{
		this.params = params;
	}
	
	/**
	 * get the optional parameter hashtable associated to a 
	 * user session.
	 * @return the hashtable containing the parameters or null
	 *   if no parameters existed.
	 */
	public Hashtable getParams()
	{
		return params;
	}
	
	/**
	 * enable user logins.  User which are not administrator are allowed
	 * to log in.
	 */
	public static void enableLogin()
	{
		login = true;
		ConfigDB.setOption("USER_LOGIN", "ON");
		Log.message("UserLogin enabled.");
	}

	/**
	 * disable user logins.  User which are not administrator are
	 * not allowed to log in.
	 */
	public static void disableLogin()
	{
		login = false;
		ConfigDB.setOption("USER_LOGIN", "OFF");
		Log.message("UserLogin disabled.");
	}
	
	/**
	 * try to connect a user to the DB.  The user name and password are passed.
	 * Multiple sessions per user are only allowed for users with the
	 * multi session privilege.
	 * @param user the userid
	 * @param password the password
	 * @return the new session or null if the user cannot login.
	 */
	public static synchronized Session connect(String user, String password)
	{
		IServerUser u = UserDB.getUser(user, password);
		if ( u == null )
			return null;
		
		// With logins disabled, only admin users may connect.
		if ( !login && !u.hasAdminPrivilege() )
			return null;
		
		Enumeration e = sessions.elements();
		while ( e.hasMoreElements() )
		{
			Session s = (Session)e.nextElement();
			if ( !u.getName().equals(s.user.getName()) )
				continue;
			if ( !u.hasMultiSessionPrivilege() )
			{
				// this user can use only one session at the same time
				Log.security("multi login attempt for user "+u.getName());
				return null;
			}
		}
		
		// create a new session for this user.
		Session gs = new Session();
		// The id is drawn before the session is added, so the uniqueness scan covers only the
		// existing sessions.
		gs.id = getNextId();
		gs.user = u;
		gs.time = System.currentTimeMillis();
		gs.last_access = gs.time;
		sessions.addElement(gs);
		return gs;
	}
	
	/**
	 * set the last access time of a session to the current time.
	 * This is done each time, the session is accessed.  Sessions
	 * can timeout...
	 */
	public void touch()
	{
		last_access = System.currentTimeMillis();
	}
	
	/**
	 * disconnect a session.
	 */
	public void disconnect()
	{
		// Session does not override equals, so only this exact instance is removed.
		synchronized (Session.class)
		{
			sessions.removeElement(this);
		}
	}
	
	/**
	 * get a session by id.
	 * @param id the id of the session.
	 * @return the session object or null, if no such session
	 *   exists.
	 */
	public static Session getSession(long id)
	{
		Session s = null;
		Enumeration e = sessions.elements();
		while ( e.hasMoreElements() )
		{
			Session ss = (Session)e.nextElement();
			if ( ss.id == id )
			{
				s = ss;
				break;
			}
		}
		return s;
	}
	
	/**
	 * delete all timed out sessions.
	 */
	private static synchronized void verifySessions()
	{
		Vector verifiedSessions = new Vector(20);
		Enumeration e = sessions.elements();
		while ( e.hasMoreElements() )
		{
			Session s = (Session)e.nextElement();
			// Admin sessions never time out. Others are kept while idle time is at most the
			// timeout in seconds; for example, a timeout of 600 gives 600000 ms.
			if ( (System.currentTimeMillis() - s.last_access) <= (1000L * ConfigDB.getUserTimeout()) ||
				 s.getUser().hasAdminPrivilege() )
			{
				verifiedSessions.addElement(s);
			}
			else
			{
				Log.message("session for user "+s.user.getName()+" killed because of timeout");
			}
		}
		// The list is replaced as a whole, so references to the old Vector keep the expired
		// sessions.
		sessions = verifiedSessions;
	}
	
	/**
	 * get all active sessions.  First, all illegal sessions are
	 * removed from the session list.  The results are then returned.
	 * @return a vector containing all active sessions.
	 */
	public static Vector getSessions()
	{
		// Reading the list also purges timed-out sessions.
		verifySessions();
		return sessions;
	}
	
	/**
	 * get the id of this session.
	 * @return the id
	 */
	public int getID()
	{
		return id;
	}
	
	/**
	 * set the user object associated to this session.
	 * @param user the user object
	 */
	public void setUser(IServerUser user)
	{
		this.user = user;
	}
	
	/**
	 * return the user object associated to this session.
	 * @return the user object
	 */
	public IServerUser getUser()
	{
		return user;
	}
	
	/**
	 * return the name of the user associated to this session.
	 * @return the user name as a string
	 */
	public String getUserName()
	{
		return user.getName();
	}
	
	/**
	 * return the password of the user associated to this session.
	 * @return the user password as a string
	 */
	public String getUserPassword()
	{
		return user.getPassword();
	}
	
	/**
	 * return the age of the session in milliseconds.
	 * @return the age of the session
	 */
	public long getAge()
	{
		// This is a duration since creation, not a timestamp.
		return System.currentTimeMillis()-time;
	}
	
	/**
	 * return the time since the last access to this session.
	 * @return the time of the last access
	 */
	public long getLastAccess()
	{
		// This is a duration since the last touch(), not a timestamp.
		return System.currentTimeMillis()-last_access;
	}
	
	/**
	 * store the price info.
	 * @param price_info the price info
	 */
	public void setPriceInfo(Vector price_info)
	{
		this.price_info = price_info;
	}
	
	/**
	 * get the stored price info.
	 * @return the price info or null, if there was no
	 *   price info.
	 */
	public Vector getPriceInfo()
	{
		return price_info;
	}
		
	/**
	 * set the price options.
	 * @param price_opts a hashtable containing price options
	 *   or null.
	 */
	public void setPriceOpts(Hashtable price_opts)
	{
		this.price_opts = price_opts;
	}
	
	/**
	 * get the actual price options.
	 * @return the price options hashtable or null.
	 */
	public Hashtable getPriceOpts()
	{
		return price_opts;
	}
	
	/**
	 * set the last query description ( optional ).
	 * @param last_query the last query description
	 */
	public void setLastQuery(String last_query)
	{
		this.last_query = last_query;
	}

	/**
	 * get the last query description ( optional ).
	 * After this call, the internally stored last query is
	 * reset to null.
	 * @return the last query description 
	 */
	public String getLastQuery()
	{
		// The read consumes the value, so a second call returns null until setLastQuery() is
		// called again.
		String q = last_query;
		last_query = null;
		return q;
	}
}
