package ch.tormelia.appserver.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * Hands every call on to a driver loaded by another class loader, so that
 * DriverManager, which only serves drivers its caller can see, accepts it.
 */
public class JdbcDriver implements Driver
{
   private Driver driver;

   public JdbcDriver(Driver driver)
   {
      this.driver = driver;
   }

   public Connection connect(String url,Properties info) throws SQLException
   {
      return driver.connect(url,info);
   }

   public boolean acceptsURL(String url) throws SQLException
   {
      return driver.acceptsURL(url);
   }

   public DriverPropertyInfo[] getPropertyInfo(String url,Properties info) throws SQLException
   {
      return driver.getPropertyInfo(url,info);
   }

   public int getMajorVersion()
   {
      return driver.getMajorVersion();
   }

   public int getMinorVersion()
   {
      return driver.getMinorVersion();
   }

   public boolean jdbcCompliant()
   {
      return driver.jdbcCompliant();
   }

   public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      return driver.getParentLogger();
   }
}
