/*
 * Represents a registry failure as a small category code plus an optional message. Both
 * public-facing constructors fold any code from 100 to 999 into INTERFACE_ERROR. getMessage
 * supplies a default text from the category when no message was given.
 */
package ch.tormelia.service.appserver.registry;

/**
 * <ul>
 * <li>errorcode: int
 * </ul>
 *
 * 100-999 mapped to INTERFACE_ERROR
 */

public class RegistryException extends Exception {

    public static final int UNKNOWN_ERROR   = 1;
    public static final int NETWORK_ERROR   = 2;
    public static final int INTERFACE_ERROR = 3;

    private int errorcode;
    private String message;


    private RegistryException() {}

    /**
     * Example: 404 is stored as 3 (INTERFACE_ERROR), while 2 or 1000 is stored unchanged.
     */
    RegistryException(int errorcode) {
        if ((errorcode >= 100) && (errorcode <= 999)) {
            this.errorcode = INTERFACE_ERROR;
        } else {
            this.errorcode = errorcode;
        }
    }

    RegistryException(int errorcode, String message) {
        if ((errorcode >= 100) && (errorcode <= 999)) {
            this.errorcode = INTERFACE_ERROR;
        } else {
            this.errorcode = errorcode;
        }
        this.message = message;
    }

    public String getMessage() {
        // A message passed to the constructor always wins over the category text.
        if (message != null)
            return message;

        // Any code other than 2 or 3, including UNKNOWN_ERROR, yields "unknown error". The chosen
        // text is kept in message, so later calls return it directly.
        switch (errorcode) {
            case INTERFACE_ERROR:
                message = "interface error";
                break;
            case NETWORK_ERROR:
                message = "network error";
                break;
            default:
                message = "unknown error";
                break;
        }

        return message;
    }

    public int getErrorCode() {
        return errorcode;
    }

}
