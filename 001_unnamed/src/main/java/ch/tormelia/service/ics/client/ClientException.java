/*
 * Session error type for the client layer that reuses the HTTP call exception's code and message
 * fields, replacing the message for three known codes.
 */
package ch.tormelia.service.ics.client;

import ch.tormelia.net.HTTPCallException;

/**
 * Supplies error handling for ClientSession execptions
 */
public class ClientException extends HTTPCallException {
	public static final int NO_ACTIVE_SESSION = 100;
	public static final int INVALID_USER_PASSWORD = 101;
	public static final int INSUFFICIENT_PRIVILEGE = 102;

	public ClientException(int errorcode)
	{
		super(errorcode);
	}

	public ClientException(int errorcode, String message)
	{
		super(errorcode, message);
	}

	public String getMessage()
	{
		// Writes into the inherited message field, so for 100, 101 or 102 any message given at
		// construction is replaced.
		switch (errorcode)
		{
			case NO_ACTIVE_SESSION:
				message = "no active session";
				break;
			case INVALID_USER_PASSWORD:
				message = "invalid user/password";
				break;
			case INSUFFICIENT_PRIVILEGE:
				message = "insufficient privilege";
				break;
			default:
				//message is assigned by superclass
		}

		return message;
	}

}
