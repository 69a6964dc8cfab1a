import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class for handling timer descriptions stored in the file system.
 */
public class TimerDB {
	
	/**
	 * verify the content of a timer object,
	 * @param timer the timer object
	 * @param fname the timer file name
	 * @return <,true> if ok, <false> otherwise.
	 */
	private static boolean verify(Hashtable timer, String fname)
	{
		// This is stricter than Timer.load(), which supplies defaults for service and state.
		if ( timer.get("name") == null )
		{
			Log.error("name unknown in timer file "+fname);
			return false;
		}
		if ( timer.get("script") == null )
		{
			Log.error("script unknown in timer file "+fname);
			return false;
		}
		if ( timer.get("service") == null )
		{
			Log.error("service unknown in timer file "+fname);
			return false;
		}
		if ( timer.get("state") == null )
		{
			Log.error("state unknown in timer file "+fname);
			return false;
		}
		return true;
	}
	
	/**
	 * initialize the timer DB.
	 */
	public static void initialize()
	{
	}

	/**
	 * get a timer object.
	 * @param name the name of the timer
	 * @return the timer object in form of a hashtable - or
	 *   null if no such timer exists.
	 */
	public static Hashtable getTimer(String name)
	{
		// The name goes straight into the path <timer dir>\<name>.tim.
		String fname = ConfigDB.getTimerDir() + "/" + name + ".tim";
		Hashtable timer = (Hashtable)SerialInputStream.loadObject(fname);
		if ( timer != null && verify(timer,fname) )
			return timer;
		return null;
	}

	/**
	 * get all timers from the timer directory.
	 * @return a vector containing all available timer objects
	 */
	public static Vector getTimers()
	{
		// get timers
		String timerDir = ConfigDB.getTimerDir();
		File f = new File(timerDir);
		// The timer directory must exist and be readable, since File.list() returns null
		// otherwise.
		String[] timers = f.list();
		Vector results = new Vector(timers.length);
		for ( int i=0; i<timers.length; i++ )
		{
			// an entry is a timer, if extension = tim
			String fname = timerDir + "/" + timers[i];
			// The extension is compared exactly against lowercase "tim".
			if ( FileUtil.getExtension(fname).compareTo("tim") != 0 )
				continue;
			
			// check timer description
			Hashtable timer = getTimer(FileUtil.getFileName(timers[i]));
			// A file that fails to load or verify adds a null entry, so callers must allow for
			// nulls.
			results.add(timer);
		}
		return results;
	}
	
	/**
	 * save a timer.
	 * @param timer the timer object
	 */
	public static void saveTimer(Hashtable timer)
	{
		// Without a name there is no file path, so nothing is saved.
		String name = (String)timer.get("name");
		if ( name == null )
			return;
		
		SerialOutputStream.saveObject(ConfigDB.getTimerDir() + "/" + name + ".tim",
									  timer);
	}
	
	/**
	 * delete a timer.
	 * @param name the name of the timer to be deleted
	 */
	public static void deleteTimer(String name)
	{
		FileUtil.deleteFile(ConfigDB.getTimerDir() + "/" + name + ".tim");
	}	
}
