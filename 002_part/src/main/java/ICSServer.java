/*
 * Module entry point for the application server: init stores the AppServer in the static app field
 * that ConfigDB and Log depend on, sets the logger, registers this object for HTTP POST requests
 * under the ICS service and then checks the environment. execute hands each request on the Client
 * port to a fresh ClientImpl, so no request state outlives a call. The startup checks end the
 * process with exit code 1 when the temp dir or the engine command is unusable.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.AppServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.appserver.module.RequestServer;

import java.io.File;

public class ICSServer implements RequestServer {
public static final String ModuleName="ICSServer";
public static final String ModuleVersion="1.7d";

public static final String ICSService="ICS";
public static final String ClientPort="Client";



public static AppServer app;


public void init(AppServer app)
{
	// Must precede the logger setup and initialize, since both reach ConfigDB, which reads app.
	ICSServer.app=app;
	Log.setLogger(app.getLogger("ICS"));
	app.registerHttpPOSTServer(this,ICSService);
	initialize();
}

public void terminate()
{
}

public String getName()
{
return ModuleName;
}

public String getVersion()
{
return ModuleVersion;
}

public int getLoadOrder()
{
return 2;
}

public void execute(Request r)
{
	if (r.getPort().equals(ClientPort))
		new ClientImpl().execute(r);
	else
		r.setError(HTTPServer.INTERFACE_ERROR,"unknown port "+r.getPort());
}

private static void testDirectory(String dir)
{
	File f=new File(dir);

	if (!f.isDirectory())
	{
		Log.syserr("directory "+dir+" not found.");
		System.exit(1);
	}

	if (!f.canWrite())
	{
		Log.error("directory "+dir+" is write protected");
		System.exit(1);
	}
}


private static void testFile(String file)
{
	File f=new File(file);

	if (f.isDirectory())
	{
		Log.syserr("file "+file+" is a directory.");
		System.exit(1);
	}
	if (!f.exists())
	{
		Log.error("file "+file+" not found");
		System.exit(1);
	}
}

/**
 * Unlike testDirectory, a missing directory is created here, one level only through mkdir.
 */
private static void testDirectory2(String dir)
{
	File f=new File(dir);

	if (!f.exists())
	{
		if (f.mkdir())
			Log.message("directory "+dir+" created.");
		else
		{
			Log.syserr("unable to create directory "+dir+".");
			System.exit(1);
		}
	}

	if (!f.canWrite())
	{
		Log.error("directory "+dir+" is write protected");
		System.exit(1);
	}
}

private static void testEnvironment()
{
	Log.incNestLevel();

	Log.message("master is "+ConfigDB.getMaster());

	if (ConfigDB.getOption("PATH_MAP")!=null)
		Log.message("path map is "+ConfigDB.getOption("PATH_MAP"));

	Log.message("testing TempDir ("+ConfigDB.getTempDir()+")");
	testDirectory2(ConfigDB.getTempDir());
	// A null dir is passed so only a configured ICS_COMMAND is tested, never the path derived from
	// a system dir.
	if (ConfigDB.getICSCommand(null)!=null)
	{
		Log.message("testing ICS_COMMAND ("+ConfigDB.getICSCommand(null)+")");
		testFile(ConfigDB.getICSCommand(null));
	}

	Log.decNestLevel();
}

/**
 * Exceptions from the checks are logged rather than thrown, so init still completes; System.exit
 * calls inside the checks still end the process.
 */
private static void initialize()
{
	try
	{
		ConfigDB.initialize();

		Log.message("testing environment ...");
		testEnvironment();
	}
	catch (Exception e)
	{
		Log.syserr(e.toString());
	}
}
}
