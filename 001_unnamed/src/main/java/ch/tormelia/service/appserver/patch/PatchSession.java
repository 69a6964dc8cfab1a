/*
 * Fetches a list of patches, or the bytes of one named patch, from a server through two HTTP call
 * clients that share a service and port and differ only in call number, 1 or 2. Failures become
 * PatchException: HTTP call errors keep their code, and any other exception becomes UNKNOWN_ERROR
 * with its text.
 */
package ch.tormelia.service.appserver.patch;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

public class PatchSession {

    static final String service = "Internal";
    static final String port = "Patch2";

    private HTTPCallClient getPatchesCall;
    private HTTPCallClient getPatchCall;

    private Vector arguments;
    private Vector results;

    public PatchSession(String server) {
	getPatchesCall = new HTTPCallClient(server, service, port, 1, 0);
	getPatchCall = new HTTPCallClient(server, service, port, 2, 0);
    }

    public Vector getPatches() throws PatchException {
	try {
	    arguments = new Vector(0);
	    results = getPatchesCall.execute(arguments);
	    // The first result element is taken as the patch list, so an empty result or a wrong
	    // element type ends up as UNKNOWN_ERROR below.
	    return (Vector) results.elementAt(0);
	} catch (HTTPCallException err) {
	    throw new PatchException(err.getErrorCode());
	} catch (Exception err) {
	    throw new PatchException(PatchException.UNKNOWN_ERROR, err.toString());
	}
    }

    public byte[] getPatch(String patch) throws PatchException {
	try {
	    arguments = new Vector(1);
	    arguments.add(patch);
	    results = getPatchCall.execute(arguments);
	    return (byte[]) results.elementAt(0);
	} catch (HTTPCallException err) {
	    throw new PatchException(err.getErrorCode());
	} catch (Exception err) {
	    throw new PatchException(PatchException.UNKNOWN_ERROR, err.toString());
	}
    }
}
