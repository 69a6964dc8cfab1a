/*
 * Calls the Registry port of the Internal service on another app server: request 1 checks liveness
 * and request 2 registers a server by name, URL and path map. Both clients use session id 0 and
 * are made once per RegistrySession.
 */
package ch.tormelia.service.appserver.registry;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public class RegistrySession {

    static final String service = "Internal";
    static final String port = "Registry";

    private HTTPCallClient isAliveCall;
    private HTTPCallClient registerServerCall;

    public RegistrySession(String server) {
	isAliveCall = new HTTPCallClient(server, service, port, 1, 0);
	registerServerCall = new HTTPCallClient(server, service, port, 2, 0);
    }

    /**
     * True when the server answers.
     */
    public boolean isAlive() {
	try {
	    isAliveCall.execute(new Vector(0));
	    return true;
	} catch (HTTPCallException err) {
	    // Any failure, whether network, HTTP status or a server error code, counts as not alive.
	    return false;
	}
    }

    public void registerServer(String name, String url, String pathMap) throws RegistryException {
	try {
	    Vector arguments = new Vector(3);
	    arguments.add(name);
	    arguments.add(url);
	    arguments.add(pathMap);
	    registerServerCall.execute(arguments);
	} catch (HTTPCallException err) {
	    throw new RegistryException(err.getErrorCode(), err.getMessage());
	}
    }
}
