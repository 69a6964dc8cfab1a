/*
 * Client for the GeoShop portal port. connect sends user and password, keeps the returned session
 * id, builds the disconnect and upload call clients bound to it, and then marks the instance
 * connected. Unlike the order session, this state is held per instance rather than in a shared
 * static. Each failure is rethrown as PortalException, keeping the HTTP error code and text where
 * there is one.
 */
package ch.tormelia.service.geoshop.portal;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
 * implements the GeoShop web portal client access
 */
public class PortalSession {
	private static final String service = "GeoShop";
	private static final String port = "Portal";

	private int sessionid;
    private HTTPCallClient connectCall;
    private HTTPCallClient disconnectCall;
    private HTTPCallClient uploadFileCall;
	/**
	 * Becomes true only after connect has built every call client, and false after a successful
	 * disconnect.
	 */
	private boolean connected = false;
    private Vector arguments;
    private Vector results;

	public long getID()
	{
        return sessionid;
    }

    public boolean isConnected()
	{
		return connected;
	}

	private void assertConnected() throws PortalException
	{
		if (!connected)
			throw new PortalException(PortalException.NO_ACTIVE_SESSION);
	}

	public void connect(String server, String usr, String passwd) throws PortalException
	{
        //returns sessionid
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
            // The first reply element must be an Integer; otherwise the generic handler turns the
            // failure into UNKNOWN_ERROR.
            sessionid = ((Integer)results.elementAt(0)).intValue();
            disconnectCall = new HTTPCallClient(server, service, port, 1, sessionid);
            uploadFileCall = new HTTPCallClient(server, service, port, 2, sessionid);
			connected = true;
		}
		catch (HTTPCallException e)
        {
			throw new PortalException(e.getErrorCode(), e.toString());
		}
        catch (Exception e){
			throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
		}
	}

	public void disconnect() throws PortalException
	{
        try
        {
            // A PortalException from this check is not an HTTPCallException, so the generic
            // handler below rethrows it as UNKNOWN_ERROR with its text.
            assertConnected();
            disconnectCall.execute(null);
            connected = false;
        }
        catch (HTTPCallException e)
        {
            throw new PortalException(e.getErrorCode(), e.toString());
        }
    	catch (Exception e)
        {
            throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
        }

    }

    public void uploadFile(String fname, byte[] buffer) throws PortalException
	{
        try
        {
			arguments = new Vector(2);
            arguments.addElement(fname);
            arguments.addElement(buffer);
            // Before any successful connect uploadFileCall is null, so this ends in the generic
            // handler as UNKNOWN_ERROR.
            uploadFileCall.execute(arguments);
        }
        catch (HTTPCallException e)
        {
        throw new PortalException(e.getErrorCode(), e.toString());
        }
        catch (Exception e)
        {
        throw new PortalException(PortalException.UNKNOWN_ERROR, e.toString());
        }
        }
	}
