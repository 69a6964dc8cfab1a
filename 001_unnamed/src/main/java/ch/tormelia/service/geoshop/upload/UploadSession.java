/*
 * Drives a session on another shop's Upload port. connect logs in with request 0 and stores the
 * session id. deleteFile and reloadFile send a model and file name with requests 4 and 5, and
 * disconnect sends request 1. connect must run first, because each call uses the stored server and
 * session id.
 */
package ch.tormelia.service.geoshop.upload;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
 * A client of another shop's Upload port, to delete or reload a data file there.
 */
public class UploadSession {
	private static final String service = "GeoShop";
	private static final String port = "Upload";

	private String server;
	private int sessionid;

	private Vector call(int reqid, Vector arguments) throws HTTPCallException
	{
		// A new client per call carries the current session id, which is 0 until connect stores
		// the login result.
		return new HTTPCallClient(server, service, port, reqid, sessionid).execute(arguments);
	}

	private static Vector args(String model, String file)
	{
		Vector arguments = new Vector(2);
		arguments.addElement(model);
		arguments.addElement(file);
		return arguments;
	}

	public void connect(String server, String usr, String passwd) throws HTTPCallException
	{
		this.server = server;
		// args is reused for the login, so the user name and password travel in the model and file
		// slots.
		Vector results = call(0, args(usr, passwd));
		sessionid = ((Integer)results.elementAt(0)).intValue();
	}

	public void deleteFile(String model, String file) throws HTTPCallException
	{
		call(4, args(model, file));
	}

	public void reloadFile(String model, String file) throws HTTPCallException
	{
		call(5, args(model, file));
	}

	public void disconnect() throws HTTPCallException
	{
		call(1, new Vector(0));
	}
}
