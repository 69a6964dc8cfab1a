/*
 * Drives a session on another shop's Client port. connect logs in with request 0 and stores the
 * session id and product list. The price, order, lookup and cancel calls each wrap one argument
 * and take the first result, and disconnect sends request 1. connect must run first, because every
 * call uses the stored server and session id.
 */
package ch.tormelia.service.geoshop.client;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
 * A client of another shop's Client port, as an order for its data is passed on to it.
 */
public class ClientSession {
	private static final String service = "GeoShop";
	private static final String port = "Client";

	private String server;
	private int sessionid;
	private Vector products;

	private Vector call(int reqid, Vector arguments) throws HTTPCallException
	{
		return new HTTPCallClient(server, service, port, reqid, sessionid).execute(arguments);
	}

	private static Vector args(Object arg)
	{
		Vector arguments = new Vector(1);
		arguments.addElement(arg);
		return arguments;
	}

	/**
	 * Logs in; the session id and the user's products come back.
	 */
	public void connect(String server, String usr, String passwd, String client) throws HTTPCallException
	{
		this.server = server;
		Vector arguments = new Vector(3);
		arguments.addElement(usr);
		arguments.addElement(passwd);
		arguments.addElement(client);
		Vector results = call(0, arguments);
		sessionid = ((Integer)results.elementAt(0)).intValue();
		// The session id is at index 0 and the products at index 2; index 1 is not read.
		products = (Vector)results.elementAt(2);
	}

	public Vector getProducts()
	{
		return products;
	}

	public Vector calculatePrice(IServerOrder order) throws HTTPCallException
	{
		// The order is written by its own writeTo; the first element of the answer is returned as
		// the price Vector.
		return (Vector)call(10, args(order)).elementAt(0);
	}

	/**
	 * Returns the order number.
	 */
	public int sendOrder(IServerOrder order) throws HTTPCallException
	{
		return ((Integer)call(6, args(order)).elementAt(0)).intValue();
	}

	public IServerOrder getOrder(int orderno) throws HTTPCallException
	{
		// The answer is read back as an ORDER object, so the first element is cast to
		// IServerOrder.
		return (IServerOrder)call(20, args(new Integer(orderno))).elementAt(0);
	}

	public void cancelPortalOrder(long orderno) throws HTTPCallException
	{
		// The number goes out as a Long here, while getOrder sends an Integer.
		call(19, args(new Long(orderno)));
	}

	public void disconnect() throws HTTPCallException
	{
		call(1, new Vector(0));
	}
}
