/*
 * Handles the Image port of the map service. execute stores the request, its argument vector and
 * its environment in fields, then dispatches on the request id; only id 1 is served. getImage
 * unpacks the positional arguments and asks GraphicView for the image, and execute copies that
 * result onto the request. Unknown ids and any exception become an error on the request instead of
 * being thrown.
 */
import ch.tormelia.appserver.http.HTTPServer;
import ch.tormelia.appserver.module.Request;
import ch.tormelia.geoshop.server.IServerSelection;

import java.util.Hashtable;
import java.util.Vector;

public class ImageImpl {
    public final static int INVALID_USER_PASSWORD=1000;
    public final static int INSUFFICIENT_PRIVILEGE=1001;
    public final static int NO_ACTIVE_SESSION=1002;
    public final static int NO_ACTIVE_GRAPHIC_VIEW=1003;
    public final static int INVALID_ARGUMENTS=1004;
    public final static int INVALID_USER=1005;
    public final static int INTERNAL_ERROR=1006;
    
    private Request r;
    private Vector arguments;
    private Vector results;
    private Hashtable env;

    public void execute(Request r) 
    {
        this.r=r;
        int reqid = r.getRequestId();
        arguments = r.getArguments();
        env=r.getEnv();
        
        try{
        switch(reqid) 
        {
        case 1: 
            getImage(); 
            r.setResults(results);
            break;
        default: 
            Log.error("ImageImpl(): "+
                "unknown or depricated function "+reqid);
            r.setError(HTTPServer.INTERFACE_ERROR, 
                "unknown or depricated function");
            return;
        }
        }
        catch(Exception e) {
            Log.error("unable to execute geomap request "+reqid, e);
            r.setError(HTTPServer.UNKNOWN_ERROR, e.toString());
            return;
        }
    }
 
    /**
     * The argument order is fixed: selection, width, height, two hashtables, then the layer
     * vector. A wrong type or a missing element throws, and execute reports that as UNKNOWN_ERROR.
     */
    public void getImage() {
        IServerSelection sel = (IServerSelection)arguments.elementAt(0);
        int width = (Integer)arguments.elementAt(1);
        int height = (Integer)arguments.elementAt(2);
        Hashtable ips = (Hashtable)arguments.elementAt(3);
        Hashtable view = (Hashtable)arguments.elementAt(4);
        Vector layers = (Vector)arguments.elementAt(5);
        results = GraphicView.getImage(sel,width,height,ips,view,layers);
    }
}
