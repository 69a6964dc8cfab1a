/*
 * Starts a command through task.exe in the configured bin directory and reads the process id it
 * prints on its first output line. Unless the command contains "ics.exe" after its first character
 * or starts with "cmd", it is wrapped in "cmd /q /c ... >nul 2>nul". waitFor blocks for the exit
 * status, and terminate runs "task.exe stop pid" synchronously.
 */
package ch.tormelia.appserver.util;

import java.io.IOException;

public class Task
{
	public static final int TASK_ABORTED_BY_ADMIN = 999;
	
	private String command = null;
	private int pid = -1;
	private Process p = null;
	
	public Task(String command)
	{
		this.command = command;
		if (command.toLowerCase().indexOf("ics.exe") > 0 || command.startsWith("cmd"))
			;
		else
			this.command = "cmd /q /c " + this.command + " >nul 2>nul";
		try
		{
			p = Runtime.getRuntime ().exec(ConfigDB.getBinDir() + "/task.exe exec " + this.command);
			pid = Integer.parseInt (TextFile.readln(p.getInputStream()));
		}
		catch(Exception e)
		{
			Log.error("unable to create task " + e.toString());
			p = null;
			pid = -1;
		}
	}
	
	public int getPid()
	{
		return pid;
	}
	
	public int waitFor()
	{
		int status;
		
		// Returns -1 without waiting when starting failed or waitFor already ran, since both leave
		// pid at -1.
		if (pid < 0) return pid;
		try
		{
			status = p.waitFor();
			if (p.getInputStream() != null) p.getInputStream().close();
			if (p.getOutputStream() != null) p.getOutputStream().close();
			if (p.getErrorStream() != null) p.getErrorStream().close();
		}
		catch(InterruptedException e)
		{
			Log.error(e.toString());
			status = -1;
		}
		catch(IOException e)
		{
			Log.error(e.toString());
			status = -1;
		}
		p = null;
		pid = -1;
		System.gc();
		return status;
	}
	
	public void terminate()
	{
		if (pid < 0) return;
		execSync(ConfigDB.getBinDir() + "/task.exe stop " + pid);
	}
	
	public static int execSync(String command)
	{
		return new Task(command).waitFor();
	}
}
