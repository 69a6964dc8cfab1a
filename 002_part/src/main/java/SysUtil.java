/*
 * Runs a command synchronously and returns its exit status, keeping the running Process in a
 * static field so killProcess can destroy it while execSync waits.
 */
import java.io.IOException;

public class SysUtil
{
private static Process p=null;

public static int execSync(String command,int success)
{
	try
	{
		// run anything but ics.exe or an explicit cmd call through a silent shell
		if (command.toLowerCase().indexOf("ics.exe")>0||command.startsWith("cmd"))
			;
		else
			command="cmd /q /c "+command+" > nul 2> nul";
		Log.debug(command);
		p=Runtime.getRuntime().exec(command);
		System.gc();
		int status;
		try
		{
			status=p.waitFor();
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
			// A status other than success is only logged; a failed start or an interrupted wait
			// returns success+1 instead.
			if (status!=success)
				Log.message("command "+command+" returned with status "+status);
			p=null;
			return status;
		}
		catch (InterruptedException e)
		{
			Log.error(e.toString());
			p=null;
			return success+1;
		}
	}
	catch (IOException e)
	{
		Log.error(e.toString());
		p=null;
		return success+1;
	}
}

public static void killProcess()
{
	if (p!=null)
		p.destroy();
}

}
