/*
 * Drives a session on another shop's Admin port. connect logs in with request 0 and stores the
 * returned session id, deleteFile uses request 20, and disconnect sends request 1. connect must
 * run first, because call builds each client from the stored server.
 */
package ch.tormelia.service.geoshop.admin;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
 * A client of another shop's Admin port, to delete a data file there.
 */
public class AdminSession {
	private static final String service = "GeoShop";
	private static final String port = "Admin";

	private String server;
	private int sessionid;

	private Vector call(int reqid, Vector arguments) throws HTTPCallException
	{
		// A new client is made per call so it picks up the current server and session id.
		return new HTTPCallClient(server, service, port, reqid, sessionid).execute(arguments);
	}

	private static Vector args(String first, String second)
	{
		Vector arguments = new Vector(2);
		arguments.addElement(first);
		arguments.addElement(second);
		return arguments;
	}

	public void connect(String server, String usr, String passwd) throws HTTPCallException
	{
		this.server = server;
		// sessionid is still 0 here, so the login request goes out with session 0.
		Vector results = call(0, args(usr, passwd));
		sessionid = ((Integer)results.elementAt(0)).intValue();
	}

	public void deleteFile(String model, String file) throws HTTPCallException
	{
		call(20, args(model, file));
	}

	public void disconnect() throws HTTPCallException
	{
		call(1, new Vector(0));
	}
}
