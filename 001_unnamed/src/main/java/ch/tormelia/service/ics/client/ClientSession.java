/*
 * Sends two kinds of remote calls to one URL under the same service and port names: one starts a
 * named service with options, the other stops a given server. The two calls differ only in the
 * fourth HTTPCallClient constructor argument. In both methods, any exception is printed to
 * standard output and rethrown as a ClientException with code 1.
 */
package ch.tormelia.service.ics.client;

import ch.tormelia.net.HTTPCallClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Client for executing and killing services via HTTP calls.
 */
public class ClientSession {

    private final static String service = "ICS";
    private final static String port    = "Client";

    private HTTPCallClient executeServiceCall;
    private HTTPCallClient killServiceCall;

    private Vector arguments;
    private Vector results;

    
    public ClientSession(String url)
    {
        executeServiceCall  = new HTTPCallClient(url, service, port, 1, 0);
        killServiceCall     = new HTTPCallClient(url, service, port, 2, 0);
    }

    
    public int executeService(String name, Hashtable options) throws ClientException
    {
        try
        {
	        // The name goes at index 0 and the options table at index 1 of the argument list.
	        Vector arguments = new Vector(2);
	        
	        arguments.addElement(name);
	        arguments.addElement(options);
	        
	        Vector results = executeServiceCall.execute(arguments);
	        
	        // The first result must be an Integer. An empty result or a different type throws, and
	        // that exception is converted to a ClientException below.
	        return ((Integer) results.elementAt(0)).intValue();
            
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
	        throw new ClientException(1, e.toString());
        }
    }

    public void killService(String server) throws ClientException
    {
        try
        {
	        Vector arguments = new Vector(1);
	        
	        arguments.add(server);
	        
	        // Whatever the call returns is discarded. Only an exception signals failure.
	        killServiceCall.execute(arguments);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
	        throw new ClientException(1, e.toString());
        }
    }
}
