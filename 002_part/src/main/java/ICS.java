/*
 * Launches the engine command as an external task for each script and tracks running tasks by
 * server name so they can be stopped. run checks the required options, splits the script option
 * into a list and runs the scripts in order through executeSingleScript, stopping at the first
 * nonzero status. Each script name is appended to the option file that the engine reads, and the
 * tasks table is shared between run and stop.
 */
import ch.tormelia.appserver.util.FileUtil;
import ch.tormelia.appserver.util.StringUtil;
import ch.tormelia.appserver.util.Task;

import java.util.Hashtable;
import java.util.Vector;

public class ICS {
/**
 * Maps a server name to its running Task; entries are added when a task starts and removed only by
 * stop.
 */
private static Hashtable tasks;

static
{
tasks=new Hashtable(10);
}

    
/**
 * Returns 0 when the task's exit status matches the expected success code, otherwise a nonzero
 * code.
 */
private static int executeSingleScript(String name,String script,Hashtable options)
{
	if (options==null)
		return 1;

	String optfile=(String)options.get("optfile");
	String system_dir=(String)options.get("system_dir");
	String user_dir=(String)options.get("user_dir");
	String data_dir=(String)options.get("data_dir");
	FileUtil.appendLine(optfile,"script "+script);

	String cgi=(String)options.get("cgi");

	String job=(String)options.get("job");
	String server=(String)options.get("server_name");
	String appserver_log=(String)options.get("appserver_log");
	// When the caller gives no success code, this default is written to the option file so the
	// engine and the check below use the same value.
	int success=3501;

	if (options.get("success")!=null)
		success=Integer.parseInt((String)options.get("success"));
	else
		FileUtil.appendLine(optfile,"success "+success);

	// the engine of this server, with the paths quoted as they may hold spaces
	String command=ConfigDB.getICSCommand(ICSServer.app.getSystemDir())+" -system_dir \""+system_dir+"\" -user_dir \""+user_dir+"\" -data_dir \""+data_dir+"\" -opt \""+optfile+"\"";

	Log.debug("command is "+command);
	Task t=new Task(command);

	if (t.getPid()<0)
	{
		Log.error("unable to create task for command <"+command+">");
		// A failed launch reports success+1, which is 3502 with the default code.
		return success+1;
	}
	else if (appserver_log==null&&cgi==null)
	{
		if (job==null)
			Log.message("executing "+name+" script "+script+" (pid="+t.getPid()+")");
		else
			Log.message("executing "+name+" script "+script+" for job "+job+" (pid="+t.getPid()+")");
	}

	synchronized (tasks)
	{
		if (server!=null)
			tasks.put(server,t);
	}

	int status=t.waitFor();
	// an exit status is one byte on Linux: 3501 arrives as 173
	if (status%256==success%256)
	{
		if (appserver_log==null&&cgi==null)
		{
			if (job==null)
				Log.message(name+" script done.");
			else
				Log.message(name+" script done for job "+job+".");
		}

		return 0;
	}
	else
	{
		if (appserver_log==null)
		{
			if (job==null)
				Log.message(name+" script aborted with status="+status+".");
			else
				Log.message(name+" script for job "+job+" aborted with status="+status+".");
		}
		// A mismatched status of 0 is mapped to 1 so the caller cannot read a failure as success.
		if (status==0)
			return 1;
		else
			return status;
	}
}

public static int run(String name,Hashtable options)
{
	if (options==null)
		return 1;
	String optfile=(String)options.get("optfile");

	if (optfile==null)
	{
		Log.error("optfile option is missing.");
		return 1;
	}
	
	String system_dir=(String)options.get("system_dir");

	if (system_dir==null)
	{
		Log.error("system_dir option is missing.");
		return 1;
	}

	String user_dir=(String)options.get("user_dir");

	if (user_dir==null)
	{
		Log.error("user_dir option is missing.");
		return 1;
	}

	String data_dir=(String)options.get("data_dir");

	if (data_dir==null)
	{
		Log.error("data_dir option is missing.");
		return 1;
	}
 
	String script=(String)options.get("script");

	if (script==null)
	{
		Log.error("script option is missing.");
		return 1;
	}

	// An empty list skips the loop and run returns 0.
	Vector scripts=StringUtil.toVector(script);


	int status=0;

	for (int i=0;i<scripts.size();i++)
	{
		String s=(String)scripts.elementAt(i);

		status=executeSingleScript(name,s,options);

		if (status!=0)
			break;
	}

	return status;
}

public static void stop(String server)
{
	// An unknown or already-stopped server is a no-op; the task is terminated before its entry is
	// dropped.
	Task t=(Task)tasks.get(server);

	if (t==null)
		return;
	t.terminate();
	synchronized (tasks)
	{
		tasks.remove(server);
	}
}

}
