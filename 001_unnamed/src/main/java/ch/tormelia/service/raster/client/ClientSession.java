package ch.tormelia.service.raster.client;

import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
 * Client of a raster service (POST service Raster, port Client): it renders the raster of a
 * model's data file for a range and size, and answers the name of the image file it wrote.
 */
public class ClientSession {

    private final static String service = "Raster";
    private final static String port    = "Client";

    private HTTPCallClient getRasterCall;
    private String model;

    public ClientSession(String url, String model)
    {
        this.model = model;
        getRasterCall = new HTTPCallClient(url, service, port, 1, 0);
    }

    public String getRaster(String fname, String layer, int grid, int width, int height,
                            double x1, double y1, double x2, double y2, String params) throws HTTPCallException
    {
        Vector arguments = new Vector(11);
        arguments.addElement(model);
        arguments.addElement(fname);
        arguments.addElement(layer);
        arguments.addElement(new Integer(grid));
        arguments.addElement(new Integer(width));
        arguments.addElement(new Integer(height));
        arguments.addElement(new Double(x1));
        arguments.addElement(new Double(y1));
        arguments.addElement(new Double(x2));
        arguments.addElement(new Double(y2));
        arguments.addElement(params);

        Vector results = getRasterCall.execute(arguments);
        return (String) results.elementAt(0);
    }
}
