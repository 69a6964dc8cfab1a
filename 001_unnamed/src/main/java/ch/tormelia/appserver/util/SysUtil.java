/*
 * Runs shell commands synchronously through a command interpreter, formats a time as zero-padded
 * strings, and ends the process with a stored exit status. setExitStatus writes a static field
 * that exit() later passes to System.exit, so the status must be set before exit() is called.
 */
package ch.tormelia.appserver.util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class SysUtil {
    /**
     * Exit status for exit(); stays 0 unless setExitStatus changes it.
     */
    private static int exit_status = 0;

    public static boolean execSync(String command) {
	// Expects status 0 and logs any other status.
	return execSync(command, 0, true);
    }

    /**
     * True when the command ends with the success status (compared modulo 256: an exit
     * status is one byte on Linux); a failure is logged if asked.
     */
    public static boolean execSync(String command, int success, boolean log) {
	try {
	    // A command not already starting with cmd runs through the cmd binary in the configured
	    // bin directory, with standard output and error sent to nul.
	    if(!command.startsWith("cmd")) command = ConfigDB.getBinDir() + "/cmd /q /c " + command + " > nul 2> nul";
            Log.debug(command);
	    Process p = Runtime.getRuntime().exec(command);
	    System.gc();
	    try {
		int status = p.waitFor();
		p.getInputStream().close();
		p.getOutputStream().close();
		p.getErrorStream().close();
		if(status % 256 == success % 256) return true;
		if(log) Log.message("command " + command + " returned with status " + status);
		return false;
	    } catch(InterruptedException e) {
		Log.error(e.toString());
	    }
	} catch(IOException e) {
	    Log.error(e.toString());
	}
	// Reached after an interrupted wait or an I/O error, both logged, so callers cannot tell these
	// apart from a failed command.
	return false;
    }

    public static void exit() {
	System.exit(exit_status);
    }

    public static String getDateAndTime() {
	return getDateAndTime(new Date());
    }

    /**
     * Gives year:MM:DD:HH:MM:SS in the default time zone, padding every field after the year to
     * two digits; Calendar months start at 0, hence the +1.
     */
    public static String getDateAndTime(Date date) {
	Calendar c = Calendar.getInstance();
	c.setTime(date);
	c.add(Calendar.HOUR_OF_DAY, 0);
	int year = c.get(Calendar.YEAR);
	int month = c.get(Calendar.MONTH) + 1;
	int day = c.get(Calendar.DAY_OF_MONTH);
	int hour = c.get(Calendar.HOUR_OF_DAY);
	int minute = c.get(Calendar.MINUTE);
	int second = c.get(Calendar.SECOND);
	String result = year + ":";
	if(month < 10) result += "0";
	result += month + ":";
	if(day < 10) result += "0";
	result += day + ":";
	if(hour < 10) result += "0";
	result += hour + ":";
	if(minute < 10) result += "0";
	result += minute + ":";
	if(second < 10) result += "0";
	result += second;
	return result;
    }

    public static String getTime() {
	Calendar c = Calendar.getInstance();
	c.add(Calendar.HOUR_OF_DAY, 0);
	int hour = c.get(Calendar.HOUR_OF_DAY);
	int minute = c.get(Calendar.MINUTE);
	int second = c.get(Calendar.SECOND);
	String result = "";
	if(hour < 10) result += "0";
	result += hour + ":";
	if(minute < 10) result += "0";
	result += minute + ":";
	if(second < 10) result += "0";
	result += second;
	return result;
    }

    public static void setExitStatus(int exit_status) {
	SysUtil.exit_status = exit_status;
    }
}
