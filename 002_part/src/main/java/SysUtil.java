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
			command=new StringBuffer("cmd /q /c ").append(command).append(" > nul 2> nul").toString();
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
			if (status!=success)
				Log.message(new StringBuffer("command ").append(command).append(" returned with status ").append(status).toString());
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
