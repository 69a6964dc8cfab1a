import ch.tormelia.appserver.util.SysUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

/**
 * Class for doing file functions.
 */
public class FileUtil {


	/**
	 * Shared by all createTempDir calls to generate directory names.
	 */
	static Random r = new Random();


	/**
	 * Append line of text at end of a file (creates file)
	 *
	 * @param	fname	file name
	 * @param	line	line of text
	 * @return				true if text successfully appended
	 */
	public static boolean appendLine(String fname, String line) {
		FileOutputStream o;
		try {
			o = new FileOutputStream(fname, true);
			// Every line ends with CR LF and is encoded with the platform default charset.
			o.write((line+"\r\n").getBytes());
			o.flush();
			o.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Copy a file to another file.
	 *
	 * @param	input	input file 
	 * @param	output	output file
	 * @return				true if files successfully copied
	 */
	public static boolean copyFile(String input, String output) {
		Log.debug("copy "+input+" "+output);
		// The copy is done by running cp.exe from the bin directory. Success is whatever
		// SysUtil.execSync reports.
		String command = ConfigDB.getBinDir() + "/cp.exe -p \"" + input + "\" \"" + output + "\"";
		if (SysUtil.execSync(command)) {
			return true;
		} else {
			Log.error("unable to copy "+input+" "+output);
			return false;
		}
	}
	/**
	 * Create a directory.
	 * @param	dname	name of directory
	 * @return			true if directory name successfully created
	 */
	public static boolean createDirectory(String dname) {
		File dir = new File(dname);
		// mkdir creates only the last path element. It returns false if the parent is missing or
		// the directory already exists.
		return dir.mkdir();
	}
	/**
	 * Create a file.
	 * @param	fname	file name
	 * @return			true if file successfully created
	 */
	public static boolean createFile(String fname) {
		FileOutputStream f;
		try {
			// Opening for write creates the file, or truncates an existing file to zero length.
			f = new FileOutputStream(fname);
			f.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Create a new directory with a random name in the temp directory.
	 * @return			name of temp directory
	 */
	public static synchronized String createTempDir() {
		// Loops until a new directory is actually created. Negative numbers are skipped, so names
		// never start with a minus sign.
		while (true) {
			long rnum = r.nextLong();
			if (rnum < 0)
				continue;
			String temp_dir = ConfigDB.getTempDir() + "/" + rnum;
			File f = new File(temp_dir);
			// retry if it already exists or cannot be created
			if (f.exists() || !f.mkdir())
				continue;
			return temp_dir;
		}
	}
	/**
	 * Delete a directory including all subdirectories and files.
	 * @param	dname	name of directory
	 * @return			true if directory name successfully deleted
	 */
	public static boolean deleteDirectory(String dname) {
		// remove all files first
		File dir = new File(dname);
		// check if directory exists
		if (!dir.exists())
			return true;
		// if file, delete return error
		if (!dir.isDirectory()) {
			Log.error("unable to delete directory " + dname);
			return false;
		}
		// Removes contents depth-first so each directory is empty before its own delete. Results
		// for individual entries are not checked, but any leftover entry makes the final delete
		// return false.
		String [] files = dir.list();
		for (int i=0; i<files.length; i++) {
			String fname = dname + "/" + files[i];
			File f2 = new File(fname);
			// if subdirectory delete subdirectory first 
			if (f2.isDirectory())
				deleteDirectory(fname);
			else
				deleteFile(fname);
		}
		return dir.delete();
	}
	/**
	 * Delete a file.
	 * @param	fname	file name
	 * @return			true if file successfully deleted
	 */
	public static boolean deleteFile(String fname) {
		File f = new File(fname);
		// check if file exists
		if (!f.exists())
			return true;
		// A directory at this path is logged and reported as a failure. Directories go through
		// deleteDirectory.
		if (f.isFile())
			return f.delete();
		else {
			Log.syserr("unable to delete file " + fname);
			return false;
		}
	}
	/**
	 * Delete all files in temp directory.
	 */
	public static void deleteTempFiles() {
		//  open directory
		String tempDir = ConfigDB.getTempDir();
		File temp = new File(tempDir);
		if (!temp.isDirectory()) {
			Log.syserr("directory " + tempDir + " does not exist");
			return;
		}
		String [] tempfiles = temp.list();
		// Only plain files are removed. deleteFile refuses subdirectories, so they remain.
		for (int i=0; i<tempfiles.length; i++) 
			deleteFile(tempDir + "/" + tempfiles[i]);
		}
	/**
	 * See if file path is valid directory.
	 */
	public static boolean directoryExists(String fname) {
		File f = new File(fname);
		boolean e = f.exists();
		boolean d = f.isDirectory();
		if (e && d)
			return true;
		else
			return false;
	}
	/**
	 * Return the expanded file path. First tries if path is okay, then tries 
	 * user and system dirs. Returns path if no expanded path exists.
	 */
	public static String expandPath(String path) {		
		// Lookup order is the path as given, then under the user directory, then under the system
		// directory. Only regular files match, not directories. A single leading backslash is
		// stripped first, so \maps\a.shp is tried as maps\a.shp under each base.
		if (fileExists(path))
			return path;
		String pp;
		if (path.startsWith("/"))
			pp = path.substring(1);
		else 
			pp = path;
		// first look in user directory
		String p = ConfigDB.getUserDir() + "/" + pp;
		if (fileExists(p))
			return p;
		// then look in system directory
		p = ConfigDB.getSystemDir() + "/" + pp;
		if (fileExists(p))
			return p;
		// Returns the unchanged path even if it does not exist, so callers still need to check for
		// existence.
		return path;
	}
	/**
	 * See if file pathname exists and is valid file
	 */
	public static boolean fileExists(String fname) {
		File f = new File(fname);
		boolean e = f.exists();
		boolean t = f.isFile();
		if (e && t)
			return true;
		else
			return false;
	}
	/**
	 * Return the date of a file.
	 *
	 * @param	fname	file name
	 * @return			last modified date
	 */
	public static Date getDate(String fname) {
		// get file object
		File f = new File(fname);
		if (f == null)
			return null;
		// last modified date
		return new Date(f.lastModified());
	}
	/**
	 * Return the date of a file as a string in format d.m.yyyy.
	 *
	 * @param	fname	file name
	 * @return			last modified date as a string in format d.m.yyyy
	 */
	public static String getDateString(String fname) {
		Date d = getDate(fname);
		if (d == null) return "";
		// Date.getMonth is 0-based and getYear counts from 1900, hence the added 1 and 1900. Day
		// and month are not zero-padded.
		return d.getDate() + "." + (1 + d.getMonth()) + "." + (1900 + d.getYear());
	}
	/**
	 * Return the extension of a file.
	 *
	 * @param	fname	file name
	 * @return			file name extension without . in lower case
	 */
	public static String getExtension(String fname) {
		File f = new File(fname);
		String name = f.getName();
		// Only the last dot counts, so a.tar.gz gives gz and .cfg gives cfg.
		int index = name.lastIndexOf(".");
		if (index < 0) return "";
		return name.substring(index+1).toLowerCase();
	}
	/**
	 * Return the file name of a file without path and extension.
	 *
	 * @param	fname	file name
	 * @return				file name without extension, in lower case
	 *						if it had an extension
	 */
	public static String getFileName(String fname) {
		File f = new File(fname);
		String name = f.getName();
		// The name is lower-cased only when an extension is removed. Map.SHP gives map, while
		// README keeps its case.
		int index = name.lastIndexOf(".");
		if (index < 0)
			return name;
		return name.substring(0, index).toLowerCase();
	}
	/**
	 * Return the file name of a file without path and extension,
	 * keeping its case.
	 *
	 * @param	fname	file name
	 * @return				file name as String
	 */
	public static String getFileName2(String fname) {
		File f = new File(fname);
		String name = f.getName();
		int index = name.lastIndexOf(".");
		if (index < 0)
			return name;
		return name.substring(0, index);
	}
	/**
	 * Reads one line byte by byte, treating each byte as a char. The newline is dropped, but a
	 * preceding CR is kept. Returns null at end of input when nothing was read, or on an I/O
	 * error.
	 */
	public static String readln(FileInputStream f) {
		int ch = 0;
		int i = 0;
		char [] buffer = new char[255];
		try {
			while (true) {
				ch = f.read();
				// EOF
				if (ch < 0) {
					if (i > 0)
						return new String(buffer, 0, i);
					else
						return null;
				} else if (ch == '\n') {
					return new String(buffer, 0, i);
				}
				if (i >= buffer.length) buffer = java.util.Arrays.copyOf(buffer,buffer.length * 2);
				buffer[i++] = (char)ch;
			}
		} catch (IOException e) {
		}
		return null;
	}
	/**
	 * Rename a file to another file.
	 *
	 * @param	input	old file 
	 * @param output	new file name	
	 * @return				true if file successfully renamed
	 */
	public static boolean rename(String input, String output) {
		File f1 = new File(input);
		File f2 = new File(output);
		// Returns false when nothing was renamed. Whether an existing output file blocks the
		// rename depends on the platform.
		return f1.renameTo(f2);
	}
	public static void renameFTP(String input, String output) {
		// try to rename input to output (remove output)
		File f = new File(input);
		File fr = new File(output);
		// Deletes any existing target, then retries the rename once a second until it succeeds.
		// There is no attempt limit.
		while (true) {
			if (fr.exists())
				fr.delete();
			if (f.renameTo(fr))
				break;
			try {
				Thread.sleep(1000);
			} catch (Exception e) { }
		}
	}				
}
