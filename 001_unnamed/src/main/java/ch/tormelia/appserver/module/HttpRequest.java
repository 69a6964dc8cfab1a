package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The HttpRequest class is used inside the Server to send the results
 * of a request as a plain HTTP response to the Client.
 * The input is not parsed; the request has no arguments.
 *
 * @see Request
 */
public class HttpRequest extends Request {
    /**
     * is used to return an identification of the HTTP request
     * for debug reasons.
     *
     * @return a String with class name and supplied parameters for this request.
     */
    public String toString() {
        // Because parseInput always sets an empty list, this prints an empty argument list.
        return "HttpRequest "+arguments;
    }

    /**
     * sets an empty argument list; the input is not read.
     *
     * @param in InputStream with the HTTP request
     */
    public void parseInput(InputStream in) {
        // The stream is left unread; the request never carries arguments.
        arguments = new Vector(0);
    }

    /**
     * is called after the Module has return the result to marshal it
     * the the Client.
     *
     * @param out OutputStream to marshal the return information to the client
     */
    public void marshalOutput(OutputStream out) {
    	try {
	        // The body is buffered first so Content-Length can be the exact byte count. For
	        // example, results "a" and "bc" give "a\r\nbc\r\n", which is 7 bytes.
	        ByteArrayOutputStream o = new ByteArrayOutputStream();
			// When error is non-zero only message is sent and results are ignored; the status line
			// is still 200.
			if( error != 0 ) {
		        o.write(message.getBytes());
			} else {
				for( int i = 0; i < results.size(); i ++ ) {
					String s = (String)results.elementAt(i);
		            o.write(s.getBytes());

		            o.write("\r\n".getBytes());
				}
			}
	        o.flush();

	        // HTTP/1.0 with a Content-Length lets the client find the end of the body.
	        String header =
	        	"HTTP/1.0 200 OK\r\n"+
	        	"MIME-Version: 1.0\r\n"+
	        	"Server: "+env.get("APPLI")+"\r\n"+
	        	"Content-Type: text/html\r\n"+
	        	"Content-Length: "+o.size()+"\r\n"+
	        	"\r\n";

	        out.write(header.getBytes()); out.flush();
	        o.writeTo(out); out.flush();
	        o.close();
	        o = null;
	    } catch( Exception e ) {
	    	// Exceptions are logged and not rethrown, so the client may receive a partial
	    	// response.
	    	Log.error("HttpRequest.marshalOutput(): "+e.toString());
	    	e.printStackTrace();
	    }
    }
}
