/*
 * Sends image requests to the "GeoMap" service's "Image" port through a single HTTPCallClient
 * built in the constructor. getImage packs its six parameters into a positional argument Vector,
 * executes the call and returns the server's result Vector unchanged. If setLogger was called
 * beforehand, the call runs with that logger. Failures become ImageException: HTTPCallException
 * codes are kept, with 100–999 mapped to INTERFACE_ERROR, and all other exceptions become
 * UNKNOWN_ERROR. The message is prefixed with the server name and "(1)" or "(2)" to show which
 * catch produced it.
 */
package ch.tormelia.service.geomap.image;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Hashtable;
import java.util.Vector;

/**
	Client session for the GeoMap image port.
 */

public class			ImageSession
	{
		static final String		service = "GeoMap";
		static final String		port		= "Image";
		private HTTPCallClient 	getImageCall;
		
		private Logger logger = null;
		private String server;
		private Vector arguments, results;

/**
	Creates a session for the given server.
 */
	public ImageSession ( String server )
	{
		this.server = server;
		getImageCall = new HTTPCallClient ( server, service, port, 1, 0 );
 	}
/**
	Requests an image of the given size for the selection and layers.
 */
	public	Vector	getImage ( IServerSelection iselect,
											 int 					width,
											 int					height,
											 Hashtable		locale,
											 Hashtable		extent,
											 Vector				layers )
		throws  ImageException
	{
		try
		{
			// A new argument Vector is made on every call; six elements are added, so it grows
			// past the initial capacity of 4.
			arguments = new Vector(4);
		
			arguments.addElement ( iselect );
			arguments.addElement ( new Integer ( width		) );
			arguments.addElement ( new Integer ( height		) );
			arguments.addElement ( locale  );
			arguments.addElement ( extent  );
			arguments.addElement ( layers  );
			// The logger is null until setLogger is called, so a session with no logger falls back
			// to plain execute.
			if(logger != null)
			return	 getImageCall.executeWithLogger ( arguments, logger );
			else
			return	 getImageCall.execute ( arguments );
		}
		catch ( HTTPCallException e )
			{ throw new ImageException ( e.getErrorCode(), server + "(1):" + e.getMessage() ); }
		catch ( Exception e )
			{ throw new ImageException ( ImageException.UNKNOWN_ERROR, server + "(2):" + e.toString() ); }
	}

public void setLogger(Logger logger)
{
	this.logger = logger;
}

}
