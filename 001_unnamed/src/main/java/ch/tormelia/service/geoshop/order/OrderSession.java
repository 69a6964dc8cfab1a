/*
 * Client side of a GeoShop order session over HTTP calls. connect sends user and password,
 * receives a session id and a product list, and builds one call client per remote operation bound
 * to that id. It then registers itself as the single active session, shared through a static
 * field. getOrders, deleteOrder and disconnect all act through that active session, so a connect
 * must succeed first. Failures from the HTTP layer are rethrown as OrderException carrying the
 * remote error code.
 */
package ch.tormelia.service.geoshop.order;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public class OrderSession {
	private static final String service = "GeoShop";
	private static final String port = "Order";
	private static OrderSession activeSession = null;
    private HTTPCallClient connectCall;
    private HTTPCallClient disconnectCall;
    private HTTPCallClient getOrdersCall;
    private HTTPCallClient deleteOrderCall;
    private Vector arguments;
    private Vector results;
    private Vector products;

    public static OrderSession getActiveSession() throws OrderException
	{
        //return singleton instance
		if (activeSession == null)
			throw new OrderException(OrderException.NO_ACTIVE_SESSION);
		else
			return activeSession;
    }

    public static void setActiveSession(OrderSession s) throws OrderException
	{
		if (s == null)
			throw new OrderException(OrderException.NO_ACTIVE_SESSION);
		else
            activeSession = s;
    }

    public boolean isConnected()
	{
		// Checks the static active session, so it answers true for every instance once any session
		// is active.
		return (activeSession == null) ? false : true;
	}

	public void connect(String server, String usr, String passwd) throws OrderException
	{
        //calls GeoShop.Order.connect() --> returns sessionid, list of products
		//
        connectCall = new HTTPCallClient(server, service, port, 0, 0);
		arguments = new Vector(2);
		arguments.addElement(usr);
		arguments.addElement(passwd);
		try
        {
            //if connect succeeds, we are logged in and can use the other calls
            //as long as the connect() function is not called again, or disconnect() is called
			results = connectCall.execute(arguments);
            // Element 0 of the reply must be an Integer session id and element 1 a Vector of
            // products; any other shape ends in the generic handler below as OrderException code
            // 1.
            int sessionid = ((Integer)results.elementAt(0)).intValue();
            products = (Vector)results.elementAt(1);
            disconnectCall = new HTTPCallClient(server, service, port, 1, sessionid);
            getOrdersCall = new HTTPCallClient(server, service, port, 2, sessionid);
            deleteOrderCall = new HTTPCallClient(server, service, port, 3, sessionid);
			// Set only after all call clients exist, so a failed connect leaves any earlier active
			// session in place.
			activeSession = this;
		}
		catch (HTTPCallException e)
        {
			throw new OrderException(e.getErrorCode());
		}
        catch (Exception e){
			throw new OrderException(1, e.toString());
		}
	}

	public void disconnect()
	{
        try
        {
            // With no active session or a failed call, the exception is dropped and activeSession
            // stays as it was.
            getActiveSession().disconnectCall.execute(null);
            activeSession = null;
        }
        catch (Exception e)
        {
        }

    }

    protected Vector getOrders() throws OrderException
	{
		//calls GeoShop.Order.getOrders()
		//
        try
        {
            return getActiveSession().getOrdersCall.execute(null);
		}
		catch (HTTPCallException e)
        {
			throw new OrderException(e.getErrorCode());
		}
        catch (Exception e)
        {
            System.out.println(e.toString());
			throw new OrderException(1, e.toString());
		}
    }

    protected void deleteOrder(int orderno) throws OrderException
	{
        try
        {
			arguments = new Vector(1);
            arguments.addElement(new Integer(orderno));
            getActiveSession().deleteOrderCall.execute(arguments);
            }
        catch (HTTPCallException e)
        {
        throw new OrderException(e.getErrorCode());
        }
        catch (Exception e)
        {
        throw new OrderException(1);
        }
        }

    public Vector getProducts()
    {
        return products;
    }
}
