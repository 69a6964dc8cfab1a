/*
 * Opens an ODBC data source through the JDBC-ODBC bridge and reads query results row by row as
 * Hashtables keyed by lower-cased column name. The bridge class is loaded lazily on the first
 * connect and remembered for the whole process. Calls run connect, then execSQL or executeSelect
 * followed by readNextRecord until null, then disconnect. Failures are printed to standard output
 * and returned as false or null.
 */
package ch.tormelia.appserver.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Hashtable;

public class ODBCProxy {
	/**
	 * Static, so the bridge class is loaded once per process; it stays false after a failed load,
	 * and the next connect tries again.
	 */
	private static boolean driverLoaded = false;

	private Connection con = null;
	private Statement stmt = null;
	private ResultSet rs = null;
	private ResultSetMetaData rsmd = null;
	
	/**
	 * source is an ODBC data source name, not a URL: "sales" becomes "jdbc:odbc:sales". A missing
	 * bridge class lands in the generic catch and returns false.
	 */
	public boolean connect(String source, String user, String password)
	{
		try
		{
			if (!driverLoaded)
			{
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
				driverLoaded = true;
			}
			con = DriverManager.getConnection("jdbc:odbc:" + source, user, password);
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
	 * Closes result set, statement, then connection, nulling each; any exception stops the
	 * sequence without a message.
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
	 * Runs an update on a statement of its own, closed in finally, leaving the select state in
	 * stmt and rs untouched; there is no lock around it.
	 */
	public boolean execSQL(String s)
	{
		try
		{
			Statement stmt = con.createStatement();
			try { stmt.executeUpdate(s); } finally { stmt.close(); }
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
	 * Stores statement, result set and metadata for readNextRecord, replacing those of any
	 * previous select.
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
	 * Reads the next row, or closes the result set and statement and returns null at the end. TEXT
	 * and VARCHAR become String (omitted when NULL), DOUBLE becomes Double, LONG becomes Long, and
	 * INTEGER becomes Long via getInt; other types are printed and left out. Example: a DOUBLE
	 * column "Price" yields key "price"; a NULL value there reads as 0.0 because getDouble returns
	 * 0 for NULL.
	 */
	private Hashtable extractRecord(ResultSet rs)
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
			Hashtable rec = new Hashtable(20);
			
			String col = "";
			String type = "";
			String sval = "";
			for(int i = 1; i <= numCols; i++)
			{
				col = rsmd.getColumnName(i).toLowerCase();
				type = rsmd.getColumnTypeName(i).toUpperCase();
				if (type.compareTo("TEXT") == 0)
				{
					sval = rs.getString(i);
					if (sval != null) rec.put(col, sval);
				}
				else
				if (type.compareTo("VARCHAR") == 0)
				{
					sval = rs.getString(i);
					if (sval != null) rec.put(col, sval);
				}
				else
				if (type.compareTo("DOUBLE") == 0)
					rec.put(col, new Double(rs.getDouble(i)));
				else
				if (type.compareTo("LONG") == 0)
					rec.put(col, new Long(rs.getLong(i)));
				else
				if (type.compareTo("INTEGER") == 0)
					rec.put(col, new Long(rs.getInt(i)));
				else
					System.out.println("unknown DB type " + type);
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
	 * One row per call; null signals the end of the rows or an error.
	 */
	public Hashtable readNextRecord()
	{
		try
		{
			Hashtable rec = extractRecord(rs);
			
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
	 * Prints each warning in the chain and returns whether any existed.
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
				System.out.println ("SQLState: " + warn.getSQLState ());
				System.out.println ("Message:  " + warn.getMessage ());
				System.out.println ("Vendor:   " + warn.getErrorCode ());
				System.out.println ("");
				warn = warn.getNextWarning ();
			}
		}
		return rc;
	}
	
	/**
	 * Prints state and message for the exception and every exception chained after it.
	 */
	private static void displaySQLException(SQLException e)
	{
		System.out.println ("SQLException caught");
			
		while(e != null)
		{
			System.out.println ("SQLState: " + e.getSQLState ());
			System.out.println ("Message:  " + e.getMessage ());
			e = e.getNextException ();
		}				
	}
}
