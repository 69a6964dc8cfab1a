/*
 * Collects name/value options, writes them to a temporary .opt file, and runs an external
 * executable from the bin dir with "-opt" and that file, deleting the file afterwards. Options
 * live in one flat vector of alternating names and values, and setOpt appends, so a name can
 * appear more than once and every pair is written in insertion order. run adds all String-valued
 * config options plus fixed entries, then maps the exit status to success.
 */
package ch.tormelia.appserver.util;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ICS
{

   /**
    * Even indexes hold names, odd indexes hold values.
    */
   private Vector options = new Vector(20);
   private String optfile;

   public ICS()
   {
   }

   public void setOpt(String name,String value)
   {
      options.add(name);
      options.add(value);
   }

   public void setOpts(Hashtable options)
   {
      Enumeration e = options.keys();
      String name;

      while (e.hasMoreElements())
      {
         name = (String) e.nextElement();

         // Only values whose class name contains STRING, such as java.lang.String, are kept; other
         // values are skipped.
         String type = options.get(name).getClass().getName().toUpperCase();
         if (type.indexOf("STRING") < 0) continue;

         String value = (String) options.get(name);

         setOpt(name,value);
      }
   }

   private void saveOptions()
   {
      try
      {
         // The .opt suffix is added to a fresh temp name, and the file is created here.
         optfile = FileUtil.createTempFile() + ".opt";
         FileOutputStream out = new FileOutputStream(optfile);

         Enumeration e = options.elements();
         String name,value;

         while (e.hasMoreElements())
         {
            name = (String) e.nextElement();
            value = (String) e.nextElement();

            // One "name value" line per option, a line break in the value made a space. An empty
            // value leaves a trailing space after the name.
            out.write((name + " " + value.replace('\r', ' ').replace('\n', ' ') + "\r\n").getBytes());
         }

         out.close();
      }
      catch (Exception e)
      {
         Log.error("error in saveOptions()",e);
      }
   }

   private String buildCommand()
   {
      saveOptions();
      return ConfigDB.getBinDir() + "/ics.exe -opt " + optfile;
   }

   public boolean run(boolean log)
   {
      if (options == null) return false;

      // run appends on every call, so a second run on the same object writes each option twice.
      setOpts(ConfigDB.getOptions());
      setOpt("geoshop","");
      setOpt("user_dir",ConfigDB.getUserDir());
      setOpt("data_dir",ConfigDB.getDataDir());
      setOpt("pool_dir",ConfigDB.getDataDir()+"/pool");
      setOpt("silent","");
      setOpt("success","3501");

      // Exit status of the tool; the option file is deleted before the status is checked.
      int status = Task.execSync(buildCommand());
      FileUtil.deleteFile(optfile);

      // an exit status is one byte on Linux: 3501 arrives as 173
      return (status % 256 == 3501 % 256); // ICS_SUCCESS
   }

   /**
    * Delegates with log set to true.
    */
   public boolean run()
   {
      return run(true);
   }

}
