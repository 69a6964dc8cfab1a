package ch.tormelia.service.geomap.vector;

/**
	Represent a exception with message.
	<P>
	Error Code, description is defined as follow:
	<ul>
	<li>#1 - 99: Network communication specific error.
	<li>#100 - 999: Local accessiblity error.
	<li>#1000 - .. : Server specific error
	</ul>
	</P>
	
 */

public class VectorException extends java.lang.Exception
	{
/** 
	Error code range #1 - #99. Network communication
	specific error	are reserved.
*/
	public final static int UNKNOWN_ERROR 					= 1;
	public final static int NETWORK_ERROR 					= 2;
	public final static int INTERFACE_ERROR 				= 3;
/** 
	Error code range #1000 - .. . Server specific
	error and warning are reserved.
*/
	public final static int INVALID_USER_PASSWORD		= 1000;
	public final static int INSUFFICIENT_PRIVILEGE	= 1001;
	public final static int NO_ACTIVE_SESSION				= 1002;
	public final static int NO_ACTIVE_GRAPHIC_VIEW	= 1003;
	public final static int INSUFFICIENT_ORDER_ARGUMENTS = 1004;
	public final static int INVALID_USER						= 1005;

	private int	errorcode;
	private String	message;
/**
	Prohibit default constructor.
 */
	@SuppressWarnings("unused")
	private		VectorException	()
	{
	}
/** 
	Constructor. 
 */
	VectorException ( int errorcode )
	{
		// Codes 100 to 999 are local errors and are never kept as given. Each is stored as
		// INTERFACE_ERROR, so 404 reads back as 3.
		if ( errorcode >= 100 && errorcode <= 999 )
			this.errorcode = VectorException.INTERFACE_ERROR;
		else		
			this.errorcode = errorcode;
	}
/** 
	Constructor. 
 */
	VectorException ( int errorcode, String message )
	{
		if ( errorcode >= 100 && errorcode <= 999 )
			this.errorcode = VectorException.INTERFACE_ERROR;
		else		
			this.errorcode = errorcode;
			
		// A message given here takes precedence over the text getMessage derives from the code.
		this.message = message;
	}
/**
	Returns the error code.
	@return int of the error code.
 */
	public int	getErrorCode ()
	{
		return	this.errorcode;
	}
/**
	Returns the detail with error code.
	@return String of message.
 */
	public String	getMessage ()
	{
		// The text is derived once and cached in message, so later calls return the same string.
		if ( this.message != null )
			return this.message;
			
		switch ( this.errorcode )
		{
			case	NETWORK_ERROR:
				this.message = "network error";
				break;

			case	INTERFACE_ERROR:
				this.message = "interface error";
				break;

			case	INVALID_USER_PASSWORD:
				this.message = "invalid user / password";
				break;

			case  INSUFFICIENT_PRIVILEGE:
				this.message = "insufficient privilege";
				break;

			case  NO_ACTIVE_SESSION:
				this.message = "no active session";
				break;

			case  NO_ACTIVE_GRAPHIC_VIEW:
				this.message = "no active graphic view";
				break;

			case  INSUFFICIENT_ORDER_ARGUMENTS:
				this.message = "insufficient order arguments";
				break;

			case	INVALID_USER:
				this.message = "invalid user";
				break;


			// Any code without its own case, such as 4 or 1006, reads as unknown error.
			case	UNKNOWN_ERROR:
			default:
				this.message = "unknown error";
		}
		
		return this.message;
	}
}
