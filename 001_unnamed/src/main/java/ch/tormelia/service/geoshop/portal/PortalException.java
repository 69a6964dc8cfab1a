/*
 * Error type for the web portal client that pairs a numeric code with a readable message, either
 * chosen from a fixed table of codes or given by the caller.
 */
package ch.tormelia.service.geoshop.portal;

/**
 * web portal exceptions
 */
public class PortalException extends Exception {
	private int errorcode;
	public static final int UNKNOWN_ERROR = 1;
	public static final int NETWORK_ERROR = 2;
	public static final int INTERFACE_ERROR = 3;
	public static final int INVALID_USER_PASSWORD = 1000;
	public static final int INSUFFICIENT_PRIVILEGE = 1001;
	public static final int NO_ACTIVE_SESSION = 1002;
	public static final int INVALID_USER = 1003;
	public static final int INVALID_USER_SESSION = 1004;

	private String message;

	private PortalException()
	{
		}

	public PortalException(int errorcode)
	{
		// Codes 100 to 999 are stored as INTERFACE_ERROR, but the switch below reads the
		// parameter, so 150 keeps INTERFACE_ERROR as its code and gets the default message.
		if ((errorcode >= 100) && (errorcode <= 999))
			this.errorcode = INTERFACE_ERROR;
		else
			this.errorcode = errorcode;

		switch (errorcode)
		{
			case NETWORK_ERROR:
				message = "network error";
				break;
			case INTERFACE_ERROR:
				message = "interface error";
				break;
			case INVALID_USER_PASSWORD:
				message = "invalid user/password";
				break;
			case INSUFFICIENT_PRIVILEGE:
				message = "insufficient privilege";
				break;
			case NO_ACTIVE_SESSION:
				message = "no active session";
				break;
			case INVALID_USER:
				message = "invalid user";
				break;
			case INVALID_USER_SESSION:
				message = "invalid user session";
				break;
			case UNKNOWN_ERROR:
			default:
				message = "unknown exception";
				break;
			}

		}

	public PortalException(int errorcode, String message)
	{
		// Stores the code as given, with no remapping of the 100 to 999 range.
		this.errorcode = errorcode;
		this.message = message;
		}

	public String getMessage()
	{
		return message;
		}



	}
