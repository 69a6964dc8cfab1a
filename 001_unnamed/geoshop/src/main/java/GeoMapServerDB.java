/*
 * Sends index mount, dismount and delete requests for a model and data file to every server
 * registered under the GeoMapServer module, opening a new VectorSession for each server URL.
 * Servers are handled one by one: an exception from one server is swallowed and the loop goes on
 * to the next, so callers never learn of a failure.
 */
import ch.tormelia.service.geomap.vector.VectorSession;

import java.util.Vector;

public class GeoMapServerDB
{
    private static final String module = "GeoMapServer";


    /**
     *  mount index data of local server
     *
     */
    public static void mountIndexes(String model, String dfile)
    {
        // The server list comes from the shared AppServer on each call, so GeoShopServer.init must
        // have set app before any of these methods runs.
        Vector servers = GeoShopServer.app.getServers(module);
        for (int i = 0; i < servers.size(); i++)
        {
	    try {
            	String url = (String) servers.elementAt(i);
            	VectorSession vs = new VectorSession(url);
            	vs.mountIndexes(model, dfile);
	    }
	    catch (Exception e)
	    {}
        }
    }


    /**
     *  Dismount index data of local server
     *
     */
    public static void dismountIndexes(String model, String dfile)
    {
        Vector servers = GeoShopServer.app.getServers(module);
        for (int i = 0; i < servers.size(); i++)
        {
	    try {
               String url = (String) servers.elementAt(i);
               VectorSession vs = new VectorSession(url);
               vs.dismountIndexes(model, dfile);
            }
	    catch (Exception e)
	    {}
        }
    }

    /**
     *  delete index data of local server
     *
     */
    public static void deleteIndexes(String model, String dfile)
    {
        Vector servers = GeoShopServer.app.getServers(module);
        for (int i = 0; i < servers.size(); i++)
        {
	    try {
            	String url = (String) servers.elementAt(i);
            	VectorSession vs = new VectorSession(url);
            	vs.deleteIndexes(model, dfile);
	    }
	    catch (Exception e)
	    {}
        }
    }


}
