/*
 * Carries an error code and message from the order service. The one-argument constructor also
 * builds a default message, with its own text for NO_ACTIVE_SESSION.
 */
package ch.tormelia.service.geoshop.order;

/**
 * order service exceptions; codes 100..999 are stored as INTERFACE_ERROR
 */
public class OrderException extends Exception {
	public static final int UNKNOWN_ERROR = 1;
	public static final int NETWORK_ERROR = 2;
	public static final int INTERFACE_ERROR = 3;
	public static final int NO_ACTIVE_SESSION = 1002;

	private int errorcode;
	private String message;

	public OrderException(int errorcode)
	{
		// The message uses the code as passed, so 250 gives "order error 250" while the stored
		// code becomes 3.
		this(errorcode, errorcode == NO_ACTIVE_SESSION ? "no active session" : "order error " + errorcode);
		if ((errorcode >= 100) && (errorcode <= 999))
			this.errorcode = INTERFACE_ERROR;
	}

	public OrderException(int errorcode, String message)
	{
		this.errorcode = errorcode;
		this.message = message;
	}

	public int getErrorCode()
	{
		return errorcode;
	}

	public String getMessage()
	{
		return message;
	}
}
