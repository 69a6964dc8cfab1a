package ch.tormelia.util;

/**
 * Sets system properties such as the proxy settings.
 */
public class PropertyUtil
{
   public static void setProperty(String key,String value)
   {
      System.setProperty(key,value);
   }
}
