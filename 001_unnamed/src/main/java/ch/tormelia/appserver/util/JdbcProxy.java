/*
 * Loads one JDBC driver for the whole process and gives each instance a single connection plus one
 * open select at a time. initialize uses the JDBC_DRIVER option when it is set, as "jar, class":
 * the driver class is loaded from that jar under /bin and registered with DriverManager inside a
 * JdbcDriver. Without the option it loads the class named "sun.jdbc.odbc.JdbcOdbcDriver". The
 * expected order is initialize, connect, then execSQL for updates or executeSelect followed by
 * readNextRecord until it returns null, then disconnect. SQL errors are logged and reported as a
 * false or null return instead of being thrown.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.util.Map;

import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

public class JdbcProxy {
	/**
	 * Shared by all instances and set only by initialize; connect refuses to open a connection
	 * while it is false.
	 */
	private static boolean driverLoaded = false;
	/**
	 * Static lock used by execSQL, so executeUpdate calls from every instance of this class run
	 * one at a time.
	 */
	private static java.lang.Boolean mutex = new Boolean(false);

	private Connection con = null;
	/**
	 * The statement, result set and metadata of the current select, set by executeSelect and read
	 * row by row by readNextRecord.
	 */
	private Statement stmt = null;
	private ResultSet rs = null;
	private ResultSetMetaData rsmd = null;
	
	
	public static void initialize()
	{
		String jdbc_driver_s = ConfigDB.getOption("JDBC_DRIVER");
		
		if (jdbc_driver_s == null)
		{
			Log.message("loading jdbc odbc bridge ...");
			try
			{
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				driverLoaded = true;
			}
			catch(Exception ex)
			{
				Log.error("unable to load jdbc:odbc bridge", ex);
				driverLoaded = false;
			}
			Log.message("jdbc odbc bridge loaded.");
		}
		else
		{
			// toVector splits at commas and trims after each comma, so "x.jar, org.X" gives
			// ["x.jar", "org.X"]; a value with a single element makes elementAt(1) throw outside
			// the try, and the exception leaves initialize.
			Vector v = StringUtil.toVector(jdbc_driver_s);
			String jdbc_driver = (String)v.elementAt(0);
			String jdbc_driver_jar = FileUtil.expandPath("/bin/" + jdbc_driver);
			String jdbc_class = (String)v.elementAt(1);
			
			Log.message("loading jdbc driver from " + jdbc_driver_jar + " ...");
			try
			{
				URL [] urls = new URL[1];
				urls[0] = new URL("file", null, jdbc_driver_jar);
				SimpleClassLoader cl = new SimpleClassLoader(urls, ClassLoader.getSystemClassLoader());
				Driver d = (Driver)Class.forName(jdbc_class, true, cl).newInstance();
				DriverManager.registerDriver(new JdbcDriver(d));
				Log.message("jdbc driver " + jdbc_class + " loaded.");
				driverLoaded = true;
			}
			catch(Exception ex)
			{
				Log.error("unable to load driver " + jdbc_driver, ex);
				driverLoaded = false;
			}
		}
	}
	
	
	/**
	 * The source must be a full JDBC URL, passed unchanged to DriverManager. Warnings on the new
	 * connection are logged but do not make the call fail.
	 */
	public boolean connect(String source, String user, String password)
	{
		try
		{
			if (!driverLoaded)
			{
				Log.error("no jdbc driver is loaded, install driver and specify JDBC_DRIVER option");
				return false;
			}
			con = DriverManager.getConnection(source, user, password);
			checkForWarning(con.getWarnings());
			return true;
		}
		catch(SQLException e)
		{
			displaySQLException(e);
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Closes in reverse order of creation (result set, statement, connection) and nulls each
	 * field; the first exception silently ends the sequence.
	 */
	public void disconnect()
	{
		try
		{
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
			if (con != null)
			{
				con.close();
				con = null;
			}
		}
		catch(Exception e)
		{
		}
		System.gc();
	}
	

	public void finalize()
	{
	}
	
	
	/**
	 * Uses its own statement per call, closed in finally even when executeUpdate throws, so an
	 * open select held in stmt stays readable. Before connect, con is null and the call returns
	 * false through the generic catch.
	 */
	public boolean execSQL(String s)
	{
		try
		{
			Statement stmt = con.createStatement();
			
			synchronized(mutex)
			{
				try { stmt.executeUpdate(s); } finally { stmt.close(); }
			}
			return true;
		}
		catch(SQLException e)
		{
			displaySQLException(e);
			Log.message(s);
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Keeps the statement, result set and metadata in fields for readNextRecord; a second call
	 * replaces the previous ones.
	 */
	public boolean executeSelect(String select)
	{
		try
		{
			stmt = con.createStatement();
			rs=stmt.executeQuery(select);
			rsmd = rs.getMetaData();
			return true;
		}
		catch(SQLException e)
		{
			displaySQLException(e);
			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Advances the cursor one row; at the end it closes the result set and statement and returns
	 * null. Keys are lower-cased column names. TEXT and VARCHAR become String and are omitted when
	 * SQL NULL; DOUBLE, DOUBLE PRECISION and the columns x, y, x1, y1, x2, y2 become Double; LONG,
	 * NUMBER and the column objid become Long; INTEGER becomes Long via getInt; any other type is
	 * logged and left out.
	 */
	private Map extractRecord(ResultSet rs)
	{
		try
		{
			if (rs == null) return null;
			if (!rs.next())
			{
				rs.close();
				stmt.close();
				return null;
			}
			
			int numCols = rsmd.getColumnCount();
			Map rec = new Map(20);
			
			String col = "";
			String type = "";
			String sval = "";
			// Branch order matters: a column "X" of type INTEGER reaches the coordinate test first
			// and is stored as Double, while "OBJID" of type VARCHAR hits the VARCHAR test first
			// and stays a String.
			for(int i = 1; i <= numCols; i++)
			{
				col = rsmd.getColumnName(i).toLowerCase();
				type = rsmd.getColumnTypeName(i).toUpperCase();
				if (type.equals("TEXT"))
				{
					sval = rs.getString(i);
					if (sval != null) rec.put(col, sval);
				}
				else if (type.equals("VARCHAR"))
				{
					sval = rs.getString(i);
					if (sval != null) rec.put(col, sval);
				}
				else
				if (type.equals("DOUBLE") || col.equals("x")
					|| col.equals("y") || col.equals("x1") || col.equals("y1")
					|| col.equals("x2") || col.equals("y2"))
				{
					// getDouble returns 0 for SQL NULL, so numeric NULLs appear as 0 rather than
					// being omitted.
					rec.put(col, new Double(rs.getDouble(i)));
				}
				else
				if (type.equals("DOUBLE PRECISION") || col.equals("x")
					|| col.equals("y") || col.equals("x1") || col.equals("y1")
					|| col.equals("x2") || col.equals("y2"))
				{
					rec.put(col, new Double(rs.getDouble(i)));
				}
				else 
				if (type.equals("LONG") || col.equals("objid"))
					rec.put(col, new Long(rs.getLong(i)));
				else
				if (type.equals("NUMBER"))
				{
					// this is the oracle number type
					rec.put(col, new Long(rs.getLong(i)));
				}
				else 
				if (type.equals("INTEGER"))
					rec.put(col, new Long(rs.getInt(i)));
				else
					Log.message("unknown DB type " + type);
			}
			return rec;
		}
		catch(SQLException e)
		{
			displaySQLException(e);
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * Returns one row per call and null at the end of the rows or on error, so callers loop until
	 * null.
	 */
	public Map readNextRecord()
	{
		try
		{
			Map rec = extractRecord(rs);
			
			if (rec == null)
				stmt.close();
			
			return rec;
		}
		catch(SQLException e)
		{
			displaySQLException(e);
			return null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Logs every warning in the chain; returns true when there was at least one, a result connect
	 * ignores.
	 */
	private static boolean checkForWarning(SQLWarning warn) throws SQLException
	{
		boolean rc = false;

		// If a SQLWarning object was returned, walk the
		// warning chain and display each warning
		
		if (warn != null)
		{
			rc = true;
			while (warn != null)
			{
				Log.warning ("SQLState: " + warn.getSQLState ());
				Log.warning ("Message:  " + warn.getMessage ());
				Log.warning ("Vendor:   " + warn.getErrorCode ());
				Log.warning ("");
				warn = warn.getNextWarning ();
			}
		}
		return rc;
	}
	
	
	/**
	 * Follows getNextException so each chained exception's state and message are logged.
	 */
	private static void displaySQLException(SQLException e)
	{
		Log.error ("SQLException caught");
			
		while(e != null)
		{
			Log.error ("SQLState: " + e.getSQLState ());
			Log.error ("Message:  " + e.getMessage ());
			e = e.getNextException ();
		}				
	}
}
