/*
 * Carries a numeric error code and a readable message for failed patch service calls. The
 * one-argument constructor folds every code from 100 to 999 into INTERFACE_ERROR and then picks a
 * fixed message by code, falling back to "unknown exception". The two-argument constructor stores
 * both values unchanged.
 */
package ch.tormelia.service.appserver.patch;

public class PatchException extends Exception {
    public static final int UNKNOWN_ERROR			= 1;
    public static final int NETWORK_ERROR			= 2;
    public static final int INTERFACE_ERROR			= 3;

    public static final int INVALID_USER_PASSWORD	= 1000;
    public static final int INSUFFICIENT_PRIVILEGE	= 1001;
    public static final int NO_ACTIVE_SESSION		= 1002;
    public static final int INVALID_USER			= 1003;
    public static final int INVALID_USER_SESSION	= 1004;

    private int errorcode;
    private String message;

    private PatchException() {
    }

    public PatchException(int errorcode) {
	// Example: code 404 becomes INTERFACE_ERROR (3) with "interface error", while 1500 stays 1500
	// and gets "unknown exception".
	if (errorcode >= 100 && errorcode <= 999)
	    this.errorcode = INTERFACE_ERROR;
	else
	    this.errorcode = errorcode;

	switch (this.errorcode) {
	case NETWORK_ERROR:
	    this.message = "network error";
	    break;
	case INTERFACE_ERROR:
	    this.message = "interface error";
	    break;
	case INVALID_USER_PASSWORD:
	    this.message = "invalid user/password";
	    break;
	case INSUFFICIENT_PRIVILEGE:
	    this.message = "insufficient privilege";
	    break;
	case NO_ACTIVE_SESSION:
	    this.message = "no active session";
	    break;
	case INVALID_USER:
	    this.message = "invalid user";
	    break;
	case INVALID_USER_SESSION:
	    this.message = "invalid user session";
	    break;
	case UNKNOWN_ERROR:
	default:
	    this.message = "unknown exception";
	    break;
	}
    }

    public PatchException(int errorcode, String message) {
	this.errorcode = errorcode;
	this.message = message;
    }

    /**
     * Returns this class's own message field, because no message is ever passed up to Exception.
     */
    public String getMessage() {
	return this.message;
    }
}
