/*
 * Represents a server failure as a category code and an optional message. Constructors turn any
 * code from 100 to 999 into INTERFACE_ERROR, and getMessage falls back to a text chosen from that
 * category.
 */
package ch.tormelia.service.appserver.server;

/**
 * <ul>
 * <li>errorcode: int
 * </ul>
 *
 * 100-999 mapped to INTERFACE_ERROR
 */

public class ServerException extends Exception {

    public static final int UNKNOWN_ERROR   = 1;
    public static final int NETWORK_ERROR   = 2;
    public static final int INTERFACE_ERROR = 3;

    private int errorcode;
    private String message;


    private ServerException() {}

    /**
     * Example: 500 becomes 3, while 1 and 0 are kept as given.
     */
    ServerException(int errorcode) {
        if ((errorcode >= 100) && (errorcode <= 999)) {
            this.errorcode = INTERFACE_ERROR;
        } else {
            this.errorcode = errorcode;
        }
    }

    ServerException(int errorcode, String message) {
        if ((errorcode >= 100) && (errorcode <= 999)) {
            this.errorcode = INTERFACE_ERROR;
        } else {
            this.errorcode = errorcode;
        }
        this.message = message;
    }

    public String getMessage() {
        if (message != null)
            return message;

        // Codes outside 2 and 3 read as "unknown error". Once chosen, the text is stored in
        // message, so this switch runs at most once per instance.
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
