/*
 * Serves one client request: execute picks a service action by request id, the action reads its
 * inputs from the request's argument vector and leaves its output in the results field, and
 * execute then stores those results on the request.
 */
import ch.tormelia.appserver.module.Request;

import java.util.Hashtable;
import java.util.Vector;

public class ClientImpl {
public static final int INVALID_USER_PASSWORD = 1000;
public static final int INSUFFICIENT_PRIVILEGE = 1001;
public static final int NO_ACTIVE_SESSION = 1002;
public static final int INVALID_USER = 1003;
public static final int UNKNOWN_SERVICE = 1004;
public static final int INTERFACE_ERROR = 1005;
private static int job_count = 0;
private Request r;
private Vector arguments;
private Vector results;
private Hashtable env;

public ClientImpl()
{
}

/**
 * Fills the arguments field before dispatch because both actions read it; an unknown id sets an
 * error and returns before setResults is reached.
 */
public void execute(Request r)
{
	this.r=r;
	arguments=r.getArguments();
	env=r.getEnv();
	int reqid=r.getRequestId();

	// request id 1 executes a service, 2 stops it
	switch (reqid)
	{
		case 1: executeService();
								break;
		case 2: stopService();
								break;
		default: r.setError(INTERFACE_ERROR,"unknown function "+reqid);
				return;

	}
	r.setResults(results);
}

public void executeService()
{
	// Argument 0 is the service name and argument 1 an options table, both passed unchanged to
	// ICS.run, whose status becomes the single result.
	String name=(String)arguments.elementAt(0);
	Hashtable options=(Hashtable)arguments.elementAt(1);

	results=new Vector(1);
	results.addElement(new Integer(ICS.run(name,options)));
	job_count++;
}

public void stopService()
{
	String server=(String)arguments.elementAt(0);

	ICS.stop(server);
	// Stopping yields an empty result vector rather than a status.
	results=new Vector(0);
}

}
