package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * Stand-in for the JDBC-ODBC bridge, which the JDK no longer has: a connection to
 * jdbc:odbc:SOURCE is a connection to the JDBC URL of the system property jdbc.odbc.SOURCE,
 * as an ODBC data source names a database outside the program.
 */
public class JdbcOdbcDriver implements Driver
{
   private static final String PREFIX = "jdbc:odbc:";

   static
   {
      try
      {
         DriverManager.registerDriver(new JdbcOdbcDriver());
      }
      catch (SQLException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   public Connection connect(String url,Properties info) throws SQLException
   {
      if (!acceptsURL(url)) return null;
      String source = url.substring(PREFIX.length());
      String target = System.getProperty("jdbc.odbc." + source);
      if (target == null) throw new SQLException("unknown data source " + source + " (no system property jdbc.odbc." + source + ")");
      return DriverManager.getConnection(target,info);
   }

   public boolean acceptsURL(String url)
   {
      return url != null && url.startsWith(PREFIX);
   }

   public DriverPropertyInfo[] getPropertyInfo(String url,Properties info)
   {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion()
   {
      return 1;
   }

   public int getMinorVersion()
   {
      return 0;
   }

   public boolean jdbcCompliant()
   {
      return false;
   }

   public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }
}
