/*
 * Handles a request whose body is a deflate-compressed stream of serialized objects. parseInput
 * inflates the input and reads one Vector into the inherited arguments. marshalOutput writes the
 * inherited error code, then message or results, compresses them in memory, and sends them behind
 * an HTTP/1.0 header.
 */
package ch.tormelia.appserver.module;

import ch.tormelia.appserver.util.Log;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class SerialRequest extends Request
{
	public SerialRequest() {
		super();
	}
	
	public String toString() {
		return "SerialRequest "+arguments;
	}
	
	public void parseInput(InputStream in) {
		SerialInputStream si = new SerialInputStream(new InflaterInputStream(in));
		arguments = (Vector)si.read();
	}

	public void marshalOutput(OutputStream out) {
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DeflaterOutputStream zip = new DeflaterOutputStream(o);
			SerialOutputStream so = new SerialOutputStream(zip);
		
			so.write(new Integer(error));
			
			// Exactly one object follows the code: message when error is nonzero, results when it
			// is zero.
			if(error != 0) {
				so.write(message);
			} else {
				so.write(results);
			}
			
			// finish() writes the remaining compressed bytes into o without closing it, so
			// o.size() below is the full Content-Length.
			zip.finish();
			
			String header = "HTTP/1.0 200 OK\r\n"+
							"MIME-Version: 1.0\r\n"+
							"Server: "+env.get("SERVER_SOFTWARE")+"\r\n"+
							"Content-Type: text/x-zip-compressed\r\n"+
							"Content-Length: "+o.size()+"\r\n"+
							"\r\n";
		
			out.write(header.getBytes());
			out.flush();
			o.writeTo(out);
			out.flush();
		
			o.close();
			o = null;
		} catch(Exception e) {
			Log.error("HTTPCallServer::sendResults(): "+e.toString());
		}
	}
}
