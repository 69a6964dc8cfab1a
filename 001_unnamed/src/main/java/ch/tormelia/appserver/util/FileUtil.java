/*
 * Static file helpers for the app server: random temp names under the configured temp dir, path
 * lookup falling back to the user and system dirs, existence, size and date checks, delete, rename
 * and copy, name and extension splitting, byte-wise line reading, and HTML detection. Copying goes
 * through an external executable run by Task.execSync, and delete failures are reported through
 * Log. Both temp-name methods share one Random and are synchronized on the class.
 */
package ch.tormelia.appserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class FileUtil
{

   static Random r = new Random();

   /**
    * Draws random non-negative longs until temp dir + "/" + number does not exist, and returns
    * that path without creating the file.
    */
   public synchronized static String createTempFile()
   {
      long rnum;
      String temp_file;

      while (true)
      {
         rnum = r.nextLong();
         // Negative draws are skipped, so names never carry a minus sign.
         if (rnum < 0) continue;

         temp_file = ConfigDB.getTempDir() + "/" + rnum;
         File f = new File(temp_file);

         if (f.exists() == false) break;
      }

      return temp_file;
   }

   // cherche un fichier tel quel, puis dans le
   // repertoire USER_DIR (fichier de configuration)
   // ou dans le repertoire SYSTEM_DIR (defauts systeme)

   public static String expandPath(String path)
   {
      if (fileExists(path))
         return path;

      // un chemin relatif peut commencer par "/"
      String pp;

      // The leading slash is stripped so the rest can be joined to a directory with one
      // separator. When no candidate exists, path is returned unchanged.
      if (path.startsWith("/"))  pp = path.substring(1);
      else                        pp = path;

      String p;

      // The user dir is tried before the system dir, so it wins when both hold the file.
      p = ConfigDB.getUserDir() + "/" + pp;
      if (fileExists(p))
         return p;

      p = ConfigDB.getSystemDir() + "/" + pp;
      if (fileExists(p))
         return p;

      return path;
   }

   /**
    * Unlike createTempFile, this creates the directory and returns only after mkdir succeeded.
    */
   public synchronized static String createTempDir()
   {
      long rnum;
      String temp_dir;

      while (true)
      {
         rnum = r.nextLong();
         if (rnum < 0) continue;

         temp_dir = ConfigDB.getTempDir() + "/" + rnum;
         File f = new File(temp_dir);

         if (f.exists() == false)
         {
            if (f.mkdir()) break;
         }
      }

      return temp_dir;
   }

   public static java.util.Date getDate(String fname)
   {
      File f = new File(fname);

      if (f == null) return null;

      // File.lastModified gives 0 for a missing file, so the result is then the epoch rather than
      // null.
      return new java.util.Date(f.lastModified());
   }

   public static String getDateString(String fname)
   {
      java.util.Date d = getDate(fname);

      // Pourrait utiliser java.text.SimpleDateFormat

      if (d == null) return "";

      // Formats day.month.year without leading zeros; the month is zero-based and the year counts
      // from 1900, hence the +1 and +1900.
      return "" + d.getDate() + "." + (1 + d.getMonth()) + "." +
         (1900 + d.getYear());
   }

   public static long getFileSize(String fname)
   {
      try
      {
         // File.length also returns 0 for a missing file.
         return new File(fname).length();
      }
      catch (Exception e)
      {
         return 0;
      }
   }

   public static boolean fileExists(String fname)
   {
      File f = new File(fname);
      boolean exists = f.exists();
      boolean isFile = f.isFile();

      // True only for an existing regular file; a directory gives false.
      return exists && isFile;
   }

   public static boolean directoryExists(String fname)
   {
      File f = new File(fname);
      boolean exists = f.exists();
      boolean isDir = f.isDirectory();

      return exists && isDir;
   }

   public static boolean rename(String input,String output)
   {
      File f1 = new File(input);
      File f2 = new File(output);

      return f1.renameTo(f2);
   }

   /**
    * Deletes any existing target and retries the rename once per second; the method does not
    * return until the rename succeeds.
    */
   public static void renameFTP(String input,String output)
   {
      File f = new File(input);
      File fr = new File(output);

      while (true)
      {
         if (fr.exists()) fr.delete();

         if (f.renameTo(fr)) break;

         try
         {
            Thread.sleep(1000);
         }
         catch (Exception e)
         {
         }
      }
   }

   public static boolean deleteFile(String fname)
   {
      File f = new File(fname);

      // A missing file counts as deleted; a path that exists but is not a regular file is reported
      // as syserr, which can also send mail.
      if (f.exists() == false) return true;

      if (f.isFile()) return f.delete();

      Log.syserr("unable to delete file " + fname);
      return false;
   }

   public static boolean createFile(String fname)
   {
      try
      {
         // Creates the file, or truncates an existing one, to zero bytes.
         FileOutputStream f = new FileOutputStream(fname);
         f.close();
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   public static boolean appendLine(String fname,String line)
   {
      try
      {
         FileOutputStream o = new FileOutputStream(fname,true);
         // The line gets CRLF appended and is encoded with the platform default charset.
         o.write((line + "\r\n").getBytes());
         o.flush();
         o.close();
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   public static boolean createDirectory(String dname)
   {
      File dir = new File(dname);
      return dir.mkdir();
   }

   public static boolean deleteDirectory(String dname)
   {
      File dir = new File(dname);

      // Recursive; the result is that of the final delete of dname, which fails while any child
      // remains.
      if (dir.exists() == false) return true;

      if (dir.isDirectory() == false)
      {
         Log.error("unable to delete directory " + dname);
         return false;
      }

      String[] files = dir.list();

      for (int i = 0; i < files.length; i++)
      {
         String fname = dname + "/" + files[i];
         File f2 = new File(fname);

         if (f2.isDirectory())
         {
            deleteDirectory(fname);
         }
         else
         {
            deleteFile(fname);
         }
      }
      return dir.delete();
   }

   public static boolean copyFile(String input,String output)
   {
      Log.debug("copy " + input + " " + output);

      // Both paths are quoted for the external copier, which gets the -p flag; true only on exit
      // status 0.
      String command = ConfigDB.getBinDir() + "/cp.exe -p \"" + input + "\" \"" +
         output + "\"";

      if (Task.execSync(command) == 0)
      {
         return true;
      }
      else
      {
         Log.error("unable to copy " + input + " " + output + " by " + command);
         return false;
      }
   }

   public static String getFileName(String fname)
   {
      File f = new File(fname);
      String name = f.getName();

      int index = name.indexOf(".");
      if (index < 0) return name;

      // Base name up to the first dot, lowercased; e.g. a/Data.Tar.GZ gives data, but a name with
      // no dot keeps its case.
      return name.substring(0,index).toLowerCase();
   }

   public static String getFileName2(String fname)
   {
      File f = new File(fname);
      String name = f.getName();

      int index = name.indexOf(".");
      if (index < 0) return name;

      // Like getFileName but keeps the case.
      return name.substring(0,index);
   }

   public static String getExtension(String fname)
   {
      File f = new File(fname);
      String name = f.getName();

      int index = name.indexOf(".");
      if (index < 0) return "";

      // Everything after the first dot, lowercased; e.g. x.tar.gz gives tar.gz.
      return name.substring(index + 1).toLowerCase();
   }

   public static void deleteTempFiles()
   {
      String tempDir = ConfigDB.getTempDir();
      File temp = new File(tempDir);

      if (temp.isDirectory() == false)
      {
         Log.syserr("directory " + tempDir + " does not exist");
         return;
      }

      String[] tempfiles = temp.list();

      for (int i = 0; i < tempfiles.length; i++)
      {
         // a folder of createTempDir goes with its files
         if (new File(tempDir + "/" + tempfiles[i]).isDirectory()) deleteDirectory(tempDir + "/" + tempfiles[i]);
         else deleteFile(tempDir + "/" + tempfiles[i]);
      }
   }

   // marche à la fois avec FileInputStream et ZipInputStream
   // retourne null à la place de -1 en fin de fichier ou en cas d'erreur

   public static String readln(InputStream f)
   {
      try
      {
         // Each byte becomes one char with no charset decoding; the buffer starts at 255 and
         // doubles when full.
         char[] buffer = new char[255];
         int ch1 = 0,i = 0;

         while (true)
         {
            ch1 = f.read();
            if (ch1 < 0)
            {
               if (i <= 0) return null; // [EOF]
               break;
            }
            else if (ch1 == 10) break; // [EOL]
            else
            {
               if (i >= buffer.length) buffer = java.util.Arrays.copyOf(buffer,buffer.length * 2);
               buffer[i++] = (char) ch1;
            }
         }

         return new String(buffer,0,i);
      }
      catch (IOException e)
      {
         return null;
      }
   }

   // Appelle directement readln(InputStream)
   public static String readln(FileInputStream f)
   {
      return readln((InputStream) f);
   }

   public static boolean isHTMLFile(String fname)
   {
      boolean status = false;

      // Any name containing .htm, including .html, counts as HTML without reading the file.
      if (fname.toLowerCase().indexOf(".htm") >= 0) status = true;

      if (status == false)
      {
         FileInputStream fi = TextFile.open(fname);
         String line;

         while (true)
         {
            line = TextFile.readln(fi);

            if (line == null) break;

            // Otherwise the first line containing <html> in any case marks the file as HTML.
            if (line.toLowerCase().indexOf("<html>") >= 0)
            {
               status = true;
               break;
            }
         }

         TextFile.close(fi);
      }

      return status;
   }
}
