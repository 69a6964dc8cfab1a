package ch.tormelia.appserver.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from the given jars; as usual its parent is asked first.
 */
public class SimpleClassLoader extends URLClassLoader
{
   public SimpleClassLoader(URL[] urls,ClassLoader parent)
   {
      super(urls,parent);
   }

   public Class loadClass(String name,boolean resolve) throws ClassNotFoundException
   {
      return super.loadClass(name,resolve);
   }
}
