/*
 * Calls the Server port of the Internal service on another app server. Request 1 restarts a named
 * server using a user and password. Request 2 sends an e-mail with byte content and returns the
 * remote result. A failed call is rethrown as ServerException with the same code and message.
 */
package ch.tormelia.service.appserver.server;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public class ServerSession {

    static final String service = "Internal";
    static final String port = "Server";

    private HTTPCallClient restartServerCall;
    private HTTPCallClient sendEMailCall;

    public ServerSession(String server) {
	restartServerCall = new HTTPCallClient(server, service, port, 1, 0);
	sendEMailCall = new HTTPCallClient(server, service, port, 2, 0);
    }

    public void restartServer(String server, String user, String password) throws ServerException {
	try {
	    Vector arguments = new Vector(3);
	    arguments.add(user);
	    arguments.add(password);
	    // The wire order is user, password, server, which differs from the parameter order.
	    arguments.add(server);
	    restartServerCall.execute(arguments);
	} catch (HTTPCallException err) {
	    throw new ServerException(err.getErrorCode(), err.getMessage());
	}
    }

    public boolean sendEMail(String password, String destination, String subject, byte[] content)
	    throws ServerException {
	try {
	    Vector arguments = new Vector(4);
	    arguments.add(password);
	    arguments.add(destination);
	    arguments.add(subject);
	    // A byte array travels as a Base64 token in the serial format.
	    arguments.add(content);
	    Vector results = sendEMailCall.execute(arguments);
	    // The first result must be a Boolean; an empty or other result fails here and the catch
	    // below reports it as UNKNOWN_ERROR.
	    return ((Boolean) results.elementAt(0)).booleanValue();
	} catch (HTTPCallException err) {
	    throw new ServerException(err.getErrorCode(), err.getMessage());
	} catch (Exception err) {
	    throw new ServerException(ServerException.UNKNOWN_ERROR, err.toString());
	}
    }
}
