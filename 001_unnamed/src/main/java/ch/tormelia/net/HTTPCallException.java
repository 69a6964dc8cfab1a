package ch.tormelia.net;

/**
 * The error of a remote call: codes 1-99 for the transport, the HTTP status for an
 * answer other than 200, and the server's own error code otherwise.
 */
public class HTTPCallException extends Exception
{
   public static final int UNKNOWN_ERROR = 1;
   public static final int NETWORK_ERROR = 2;

   protected int errorcode;
   protected String message;

   public HTTPCallException(int errorcode)
   {
      this.errorcode = errorcode;
   }

   public HTTPCallException(int errorcode,String message)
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
