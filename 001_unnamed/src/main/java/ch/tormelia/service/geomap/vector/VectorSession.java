/*
 * Calls seven remote methods on the "GeoMap" service's "Vector" port, each through its own
 * HTTPCallClient built once in the constructor. Each public method fills a fresh positional
 * argument Vector and executes the matching client. It then either returns the raw result Vector,
 * discards it (the index operations), or takes its first element as a String (getFirstLink). Every
 * failure becomes a VectorException whose message is prefixed with the server name and a colon.
 * Unlike the image session, no logger is used here.
 */
package ch.tormelia.service.geomap.vector;

import ch.tormelia.geoshop.server.IServerOrder;
import ch.tormelia.geoshop.server.IServerSelection;
import ch.tormelia.net.HTTPCallClient;
import ch.tormelia.net.HTTPCallException;

import java.util.Vector;

/**
	Client session for the GeoMap vector port.
 */

public class			VectorSession
	{
		private static final String		service = "GeoMap";
		private static final String		port		= "Vector";
		/**
		 * The clients differ only in the fourth constructor argument, a number from 1 to 7, which
		 * the constructor assigns per operation.
		 */
		private HTTPCallClient calculatePriceCall;
		private HTTPCallClient getFirstLinkCall;
		private HTTPCallClient getAllLinksCall;
		private HTTPCallClient mountIndexesCall;
		private HTTPCallClient dismountIndexesCall;
		private HTTPCallClient deleteIndexesCall;
		private HTTPCallClient getFitRangeCall;
		/**
		 * arguments is overwritten by each call; results is only assigned by getFirstLink.
		 */
		private Vector arguments, results;
		private String server;
		
/**
	Creates a session for the given server.
 */
	public VectorSession ( String server )
	{
		this.server = server;
		calculatePriceCall = new HTTPCallClient ( server, service, port, 1, 0 );
		// The numbers do not follow the field order: mountIndexesCall gets 3 and getAllLinksCall
		// gets 6. Match a client to its operation by the number, not by its position.
		getFirstLinkCall   = new HTTPCallClient ( server, service, port, 2, 0 );
		mountIndexesCall   = new HTTPCallClient ( server, service, port, 3, 0 );
		dismountIndexesCall= new HTTPCallClient ( server, service, port, 4, 0 );
		deleteIndexesCall  = new HTTPCallClient ( server, service, port, 5, 0 );
		getAllLinksCall		 = new HTTPCallClient ( server, service, port, 6, 0 );
		getFitRangeCall		 = new HTTPCallClient ( server, service, port, 7, 0 );
 	}
/**
	Calculates the price of the given order.
 */
	public	Vector	calculatePrice ( IServerOrder order )
		throws  VectorException
	{
		// Error mapping, shared by every method: an HTTPCallException with code 150 becomes a
		// VectorException with code 3 (INTERFACE_ERROR) and message "server:detail". A
		// RuntimeException becomes code 1 with the exception's toString after the prefix.
		try
		{
			arguments = new Vector(1);
			arguments.addElement ( order  );
			return	 calculatePriceCall.execute ( arguments );
		}
		catch ( HTTPCallException e )
			{ throw new VectorException ( e.getErrorCode(), server + ":" + e.getMessage() ); }
		catch ( Exception e )
			{ throw new VectorException ( VectorException.UNKNOWN_ERROR, server + ":" + e.toString() ); }
	}
/**
	Deletes the indexes of the given model and file.
 */
	public	void	deleteIndexes ( String graphicModel,
																	String dir )
		throws  VectorException
	{
		// The server's result is discarded, so success is signalled only by the absence of a
		// VectorException.
		try
		{
			arguments = new Vector(2);
		
			arguments.addElement ( graphicModel					  );
			arguments.addElement ( dir						  );

			// The argument order is graphicModel then dir, the same as in the mount and dismount
			// calls.
			deleteIndexesCall.execute ( arguments );
		}
		catch ( HTTPCallException e )
			{ throw new VectorException ( e.getErrorCode(), server + ":" + e.getMessage() ); }
		catch ( Exception e )
			{ throw new VectorException ( VectorException.UNKNOWN_ERROR, server + ":" + e.toString() ); }
		}
/**
	Dismounts the indexes of the given model and file.
 */
	public	void	dismountIndexes ( String graphicModel,
																				String dir )
		throws  VectorException
	{
		try
		{
			arguments = new Vector(2);
		
			arguments.addElement ( graphicModel					  );
			arguments.addElement ( dir						  );

			dismountIndexesCall.execute ( arguments );
		}
		catch ( HTTPCallException e )
			{ throw new VectorException ( e.getErrorCode(), server + ":" + e.getMessage() ); }
		catch ( Exception e )
			{ throw new VectorException ( VectorException.UNKNOWN_ERROR, server + ":" + e.toString() ); }
		}
/**
		Return all links of given coordinates.
 */
	public	Vector	getAllLinks ( IServerSelection iselect, 
																double x, 
																double y )
		throws  VectorException
	{
		try
		{
			arguments = new Vector(3);
		
			arguments.addElement ( iselect );
			// The coordinates are boxed as Double because a Vector holds only objects.
			arguments.addElement ( new Double( x ) );
			arguments.addElement ( new Double( y ) );

			return	 getAllLinksCall.execute ( arguments );

		}
		catch ( HTTPCallException e )
			{ throw new VectorException ( e.getErrorCode(), server + ":" + e.getMessage() ); }
		catch ( Exception e )
			{ throw new VectorException ( VectorException.UNKNOWN_ERROR, server + ":" + e.toString() ); }
	}
/**
		Return first link with given prefix.
 */
	public	String	getFirstLink ( IServerSelection iselect, 
																						double x, 
																						double y, 
																						String prefix )
		throws  VectorException
	{
		try
		{
			arguments = new Vector(4);
		
			arguments.addElement ( iselect );
			arguments.addElement ( new Double( x ) );
			arguments.addElement ( new Double( y ) );
			arguments.addElement ( prefix );

			results = getFirstLinkCall.execute ( arguments );
			// If the result Vector is empty, elementAt throws ArrayIndexOutOfBoundsException. A
			// non-String first element throws ClassCastException. Both fall into the generic catch
			// and become UNKNOWN_ERROR.
			return	(String)results.elementAt(0);

		}
		catch ( HTTPCallException e )
			{ throw new VectorException ( e.getErrorCode(), server + ":" + e.getMessage() ); }
		catch ( Exception e )
			{ throw new VectorException ( VectorException.UNKNOWN_ERROR, server + ":" + e.toString() ); }
	}
/**
	Returns the fit range of the given layers.
 */
	public	Vector	getFitRange ( Vector layers )
		throws  VectorException
	{
		try
		{
			arguments = new Vector(1);
			// The layers Vector is added as one nested element, so the argument Vector always has
			// size 1 rather than one entry per layer.
			arguments.addElement ( layers  );
			return	 getFitRangeCall.execute ( arguments );
		}
		catch ( HTTPCallException e )
			{ throw new VectorException ( e.getErrorCode(), server + ":" + e.getMessage() ); }
		catch ( Exception e )
			{ throw new VectorException ( VectorException.UNKNOWN_ERROR, server + ":" + e.toString() ); }
	}
/**
	Mounts the indexes of the given model and file.
 */
	public	void	mountIndexes ( String graphicModel,
																	String dir )
		throws  VectorException
	{
		try
		{
			arguments = new Vector(2);
		
			arguments.addElement ( graphicModel					  );
			arguments.addElement ( dir						  );

			// As in deleteIndexes and dismountIndexes, any return value is ignored.
			mountIndexesCall.execute ( arguments );
		}
		catch ( HTTPCallException e )
			{ throw new VectorException ( e.getErrorCode(), server + ":" + e.getMessage() ); }
		catch ( Exception e )
			{ throw new VectorException ( VectorException.UNKNOWN_ERROR, server + ":" + e.toString() ); }
		}
	}
