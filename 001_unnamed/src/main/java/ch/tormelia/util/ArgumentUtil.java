package ch.tormelia.util;

import java.util.Hashtable;

/**
 * Command-line arguments of the form "-name value".
 */
public class ArgumentUtil
{
   /**
    * Maps each "-name" to the argument after it, or to "" when none follows.
    */
   public static Hashtable getArguments(String[] args)
   {
      Hashtable arguments = new Hashtable(args.length);
      for (int i = 0; i < args.length; i++)
      {
         if (!args[i].startsWith("-")) continue;
         String name = args[i].substring(1);
         String value = "";
         if (i + 1 < args.length && !args[i + 1].startsWith("-")) value = args[++i];
         arguments.put(name,value);
      }
      return arguments;
   }

   /**
    * Sets the HTTP proxy from the arguments proxy_host and proxy_port, if given.
    */
   public static void setProxy(Hashtable arguments)
   {
      String host = (String) arguments.get("proxy_host");
      if (host == null) return;
      PropertyUtil.setProperty("http.proxyHost",host);
      String port = (String) arguments.get("proxy_port");
      if (port != null) PropertyUtil.setProperty("http.proxyPort",port);
   }
}
