import ch.tormelia.appserver.util.SysUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

public class FileUtil {

  static Random r = new Random();

  /**
   * Returns a valid filename without file extension that is unused.
   * @return a new File without extension
   */
  public static synchronized String createTempFile() {
    String temp_file;
    while (true) {
      long rnum = r.nextLong();
      if (rnum<0)
        continue;
      temp_file = ConfigDB.getTempDir()+"/"+rnum;
      File f = new File(temp_file);
      if (!f.exists()) {
        return temp_file;
      }
    }
  }

  /**
   * Returns a directory that not exists.
   * @return the created directory
   */
  public static synchronized String createTempDir() {
    String temp_dir;
    while (true) {
      long rnum = r.nextLong();
      if (rnum<0)
        continue;
      temp_dir = ConfigDB.getTempDir()+"/"+rnum;
      File f = new File(temp_dir);
      if (!f.exists()) {
        if (f.mkdir())
          return temp_dir;
      }
    }
  }

  /**
   * Returns the date of a file.
   * @param fname name of file
   * @return date of file
   */
  public static Date getDate(String fname) {
    File f = new File(fname);
    if (f==null)
      return null;
    return new Date(f.lastModified());
  }

  /**
   * Returns the date of a file as string.
   * @param fname name of file
   * @return date of file as string
   */
  public static String getDateString(String fname) {
    Date d = getDate(fname);
    if (d==null)
      return "";
    return ""+d.getDate()+"."+(1+d.getMonth())+"."+(1900+d.getYear());
  }

  /**
   * Returns the size of a file.
   * @param fname name of file
   * @return size of file
   */
  public static long getFileSize(String fname) {
    try {
      return new File(fname).length();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Checks if a file exists.
   * @param fname name of file
   * @return TRUE if the file exists and is a file and FALSE otherwise
   */
  public static boolean fileExists(String fname) {
    File f = new File(fname);
    boolean e = f.exists();
    boolean t = f.isFile();
    return (e && t);
  }

  /**
   * Checks if a directory exists.
   * @param fname name of directory
   * @return TRUE if the directory exists and is a directory and FALSE otherwise
   */
  public static boolean directoryExists(String fname) {
    File f = new File(fname);
    boolean e = f.exists();
    boolean d = f.isDirectory();
    return (e && d);
  }

  /**
   * Renames a file.
   * @param input name of input file
   * @param output name of output file
   * @return TRUE if the action was successful and FALSE otherwise
   */
  public static boolean rename(String input, String output) {
    File f1 = new File(input);
    File f2 = new File(output);
    return f1.renameTo(f2);
  }

  /**
   * Renames a file for ftp action
   * @param input name of input file
   * @param output name of output file
   */
  public static void renameFTP(String input, String output) {
    File f   = new File(input);
    File fr  = new File(output);

    if (!f.exists()) {
      Log.error("input " + input + " not found.");
      return;
    }

    while(true) {
      if(fr.exists()) {fr.delete();}
        if (f.renameTo(fr)) {
          return;
        }
      try { Thread.sleep(1000);} catch (Exception e) { }
    }
  }

  /**
   * Deletes a file.
   * @param fname name of file
   * @return TRUE if the action was successful and FALSE otherwise
   */
  public static boolean deleteFile(String fname) {
    File f = new File(fname);
    if (!f.exists())
      return true;
    if (f.isFile()) {
      // delete file
      return f.delete();
    }
    // File could not be deleted...
    Log.syserr("unable to delete file "+fname);
    return false;
  }

  /**
   * Creates a file.
   * @param fname name of file
   * @return TRUE if the action was successful and FALSE otherwise
   */
  public static boolean createFile(String fname) {
    try {
      FileOutputStream f = new FileOutputStream(fname);
      f.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Appends a string as line to a file.<br>
   * A new line will be appended to the end of file automatically.
   * @param fname name of file
   * @return TRUE if the action was successful and FALSE otherwise
   */
  public static boolean appendLine(String fname, String line) {
    try {
      FileOutputStream o = new FileOutputStream(fname,true);
      o.write((line+"\r\n").getBytes());
      o.flush();
      o.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Creates a directory.
   * @param dname name of directory
   * @return TRUE if the action was successful and FALSE otherwise
   */
  public static boolean createDirectory(String dname) {
    File dir = new File(dname);
    return dir.mkdir();
  }

 /**
  * Deletes a directory.
  * @param dname name of directory
  * @return TRUE on success or FALSE otherwise
  */
  public static boolean deleteDirectory(String dname)
  {
    File dir = new File(dname);
    if (!dir.exists())
      return true;
    if (!dir.isDirectory())
    {
      // Error: That's not a directory...
      Log.error("unable to delete directory "+dname);
      return false;
    }
    // Files to delete, the list is read here, because the next statement
    // changes it...
    String[] files = dir.list();
    // Iterate through all files to delete them
    for (int i=0; i<files.length; i++)
    {
      String fname = dname + "/" + files[i];
      File f2 = new File(fname);
      if (f2.isDirectory())
        // Note, we have recursion here!
        deleteDirectory(fname);
      else
        // delete file
        deleteFile(fname);
    }
    // delete the directory itself
    return dir.delete();
  }

  /**
   * Copies the input file to output file.
   * @param input name of source file
   * @param output name of target file
   * @return TRUE if the action was successful and FALSE otherwise
   */
  public static boolean copyFile(String input, String output) {
    if (input==null || output==null || input.indexOf('"')>=0 || output.indexOf('"')>=0) {
      Log.error("unable to copy "+input+" "+output);
      return false;
    }
    String command = ConfigDB.getCopyCommand();
    if (command==null)
      command = ConfigDB.getBinDir()+"/cp.exe -p";
    command = command+" \""+input+"\" \""+output+"\"";
    Log.debug("copy "+input+" "+output);
    if (SysUtil.execSync(command)) {
      File f = new File(output);
      if (f.exists())
        return true;
    }
    Log.error("unable to copy "+input+" "+output);
    Log.error("by command");
    Log.error(command);
    return false;
  }

  /**
   * Returns the name of a file without path and without extension.
   * @param fname name of the file
   * @return the filename
   */
  public static String getFileName2(String fname) {
    File f = new File(fname);
    String name = f.getName();
    int index = name.lastIndexOf(".");
    if (index<0)
      return name;
    else
      return name.substring(0,index);
  }

  /**
   * Returns the name of a file in lower-case without path and without extension.
   * @param fname name of the file
   * @return the filename in lower-case
   */
  public static String getFileName(String fname) {
     return getFileName2(fname).toLowerCase();
  }


  /**
   * Returns the file extension in lower-case.
   * @param fname name of the file
   * @return file extension in lower-case
   */
  public static String getExtension(String fname) {
    File f = new File(fname);
    String name = f.getName();
    int index = name.lastIndexOf(".");
    if (index<0)
      return "";
    else
      return name.substring(index+1).toLowerCase();
  }

  /**
   * Deletes temp files not used anymore.<br>
   * All files in tempdir will be deleted.<br>
   * Be carefull calling this function after startup and
   * running of converters.
   */
  public static void deleteTempFiles() {
    String tempDir = ConfigDB.getTempDir();
    File temp = new File(tempDir);
    if (!temp.isDirectory()) {
      Log.syserr("directory "+tempDir+" does not exist");
      return;
    }
    String tempfiles[] = temp.list();
    // loop through files
    for (int i=0; i<tempfiles.length; i++) {
       deleteFile(tempDir+"/"+tempfiles[i]);
    }
  }

 /**
  * Reads a line of text from a file.
  * @param f file to read from.<br>
  *          Note that the stream has to be opened before reading
  * @return string read or null in case of EOF
  */
  public static String readln(FileInputStream f) {
    try {
      char buffer[] = new char[1024];
      int ch = 0;
      int i = 0;
      while (true) {
        ch = f.read();
        if (ch < 0) {
          if (i <= 0)
            return null;
          break;
        }
        if (ch=='\n')
          break;
        if (i >= buffer.length) buffer = java.util.Arrays.copyOf(buffer,buffer.length * 2);
        buffer[i] = (char)ch;
        i++;
      }
      return new String(buffer,0,i);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Checks if a file is an html-file.
   * @param fname name of the file to check
   * @return TRUE if the file is an html-file
   */
  public static boolean isHTMLFile(String fname) {
    // Check extension
    boolean status = false;
    if (fname.toLowerCase().indexOf(".htm")>=0)
      status=true;
    if (status)
      return status;
    // Search for <html> tag.
    FileInputStream fi = TextFile.open(fname);
    if (fi!=null) {
      while (true) {
        String line = TextFile.readln(fi);
        if (line==null)
          break;
        if (line.toLowerCase().indexOf("<html>")>=0) {
          status = true;
          break;
        }
      }
    }
    TextFile.close(fi);
    return status;
  }

}
