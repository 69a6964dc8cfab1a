/*
 * Builds HTTP/1.0 response headers and writes them straight to a caller's stream. One form sends a
 * status line plus a short HTML page describing the status; the other sends only headers for a
 * file whose bytes the caller streams afterwards. Status text and HTML come from two switch
 * lookups keyed by the status constants, and a code with no case maps to a 500 text. For .igs
 * names the content type comes from a static field that GETRequestHandler sets before writing the
 * header, so every request reads the last value set.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTPMessage class. Defines common HTTP status codes.
 * Creates standard header messages to make them available
 * to various AppServer modules.
 */
public class HTTPMessage
{
	/**
	Standard HTTP status codes
	*/

	public static final int scOK=200;
	public static final int scCreated=201;
	public static final int scAccepted=202;
	public static final int scNoContent=204;
	public static final int scMultipleChoices=300;
	public static final int scMovedPerm=301;
	public static final int scMovedTemp=302;
	public static final int scNotModified=304;
	public static final int scBadRequest=400;
	public static final int scUnauthorized=401;
	public static final int scForbidden=403;
	public static final int scNotFound=404;
	public static final int scInternalError=500;
	public static final int scNotImplemented=501;
	public static final int scBadGateway=502;
	public static final int scServiceUnavailable=503;
	
	/**
	 * Read only in the .igs branch of the file-header form; being static, one value applies to all
	 * callers until setIgsMimeType changes it.
	 */
	public static String MimeType = "text/xml";
	//--------------------------------------------------------

	public HTTPMessage()
	{}

	//--------------------------------------------------------

	public static void setIgsMimeType(String mime_type)
	{
	    MimeType = mime_type;
    }
    
	/**
	Writes the appropriate header for a given HTTP status code.

	@param out : the OutputStream to send the headers to.
	@param status : the HTTP status code.
	*/

	public static void writeResponseHeader(OutputStream out, int status)
	{
	String scStr, scHTML;
	String scAuthenticate="";

	// A code with no case, e.g. 418, gives '500 Internal Server Error' in the status line and the
	// generic 500 page as the body.
	scStr=getStatusString(status);
	scHTML=getStatusStringHTML(status);

	// Add WWW-Authentication for 401 status replies.
	if(status == scUnauthorized)
		scAuthenticate="WWW-Authenticate: Basic realm=\"GeoShop\"\r\n";

	// Content-Length is the character count of the HTML page, which equals its byte count as long
	// as the page stays ASCII; for 200 the page is empty and the length is 0. The CRLF after the
	// optional authenticate line is the blank line that ends the headers.
	String header=new StringBuilder()
			.append("HTTP/1.0 ").append(scStr).append("\r\n")
			.append("MIME-Version: 1.0\r\n")
			.append("Server: ").append("AppServer 1.9e").append("\r\n")
			.append("Content-Type: text/html\r\n")
			.append("Content-Length: ").append(scHTML.length()).append("\r\n")
			.append("Date: Tue, 15 Nov 1994 08:12:31 GMT").append("\r\n")
			.append("Expires: Tue, 15 Nov 1994 08:12:31 GMT").append("\r\n")
			.append(scAuthenticate).append("\r\n")
			.append(scHTML).toString();

	try{
		out.write(header.getBytes());
		out.flush();
	}
        catch(IOException e){Log.error("writeResponseHeader(1): " + e.toString());}
	}
	
	//-------------------------------------------------------------------------------------------

	public static void writeResponseHeader(OutputStream out, 
										   int statusCode, 
										   String fileName, 
										   long fileLength)
	{
		String scStr, contentType, scHTML;

		scStr=getStatusString(statusCode);
		scHTML=getStatusStringHTML(statusCode);

		// Always empty here, so the CRLF appended after it forms the blank line that ends the
		// header block.
		String options = "";

		// Chooses the type from the lower-cased name's extension, tested in order, e.g. 'Map.PNG'
		// gives image/png, and a name with no listed extension, such as 'data.csv', falls back to
		// text/html.
		if(fileName.toLowerCase().endsWith(".jpg") ||
				fileName.toLowerCase().endsWith(".jpeg") ||
					fileName.toLowerCase().endsWith(".jpe")) 
			contentType="image/jpeg";
		else if(fileName.toLowerCase().endsWith(".gif"))
			contentType="image/gif";
		else if(fileName.toLowerCase().endsWith(".png"))
			contentType="image/png";
		else if(fileName.toLowerCase().endsWith(".tif"))
			contentType="image/tiff";
		else if(fileName.toLowerCase().endsWith(".htm") ||
				fileName.toLowerCase().endsWith(".html"))
			contentType="text/html";
		else if(fileName.toLowerCase().endsWith(".igs"))
			contentType = MimeType;
		else if(fileName.toLowerCase().endsWith(".qt") ||
                    fileName.toLowerCase().endsWith(".mov"))
			contentType="video/quicktime";
		else if(fileName.toLowerCase().endsWith(".class"))
			contentType="application/octet-stream";
		else if(fileName.toLowerCase().endsWith(".jar"))
			contentType="application/x-zip-compressed";
		else if(fileName.toLowerCase().endsWith(".zip"))
			contentType="application/x-zip-compressed";
		else if(fileName.toLowerCase().endsWith(".pdf"))
			contentType="application/pdf";
		else if(fileName.toLowerCase().endsWith(".mpg") ||
				fileName.toLowerCase().endsWith(".mpeg") ||
					fileName.toLowerCase().endsWith(".mpe"))
			contentType="video/mpeg";
			else if(fileName.toLowerCase().endsWith(".au") ||
                    fileName.toLowerCase().endsWith(".snd"))
			contentType="audio/basic";
		else if(fileName.toLowerCase().endsWith(".wav"))
			contentType="audio/x-wav";
		else if(fileName.toLowerCase().endsWith(".xml"))
			contentType="text/xml";
		else if(fileName.toLowerCase().endsWith(".txt"))
			contentType="text";
		else if(fileName.toLowerCase().endsWith(".itf"))
			contentType="text";
		else if(fileName.toLowerCase().endsWith(".log"))
			contentType="text";
		else
			contentType="text/html";

		// Content-Length is the caller's file length rather than a page length, because the caller
		// writes the file bytes itself right after this header.
		String header=new StringBuilder()
				.append("HTTP/1.0 ").append(scStr).append("\r\n")
				.append("Allow: GET, HEAD\r\n")
				.append("MIME-Version: 1.0\r\n")
				.append("Server: ").append("AppServer 1.9e").append("\r\n")
				.append("Content-Type: ").append(contentType).append("\r\n")
				.append("Content-Length: ").append(fileLength).append("\r\n")
				.append("Date: Tue, 15 Nov 1994 08:12:31 GMT").append("\r\n")
				.append("Expires: Tue, 15 Nov 1994 08:12:31 GMT").append("\r\n")
				.append(options).append("\r\n").toString();


		try{
			out.write(header.getBytes());
			out.flush();
		}
		catch(IOException e){Log.error("writeResponseHeader: " + e.toString());}
	}

	//--------------------------------------------------------

	public static String getStatusString(int statusCode)
	{
		String scStr;
		// Returns the status line text without the protocol prefix; any code outside the listed
		// constants, including 0 or a negative one, yields the 500 text.
		switch(statusCode)
		{
			case scOK:
				scStr="200 OK";
			break;

			case scCreated:
			   scStr= "201 Created";
			break;

			case scAccepted:
			   scStr= "202 Accepted";
			break;

			case scNoContent:
			   scStr="204 No Content";
			break;

			case scMultipleChoices:
			   scStr="300 Multiple Choices";
			break;

			case scMovedPerm:
				scStr="301 Moved Permanently";
			break;

			case scMovedTemp:
				scStr="302 Moved Temporarily";
			break;

			case scNotModified:
				scStr="304 Not Modified";
			break;

			case scBadRequest:
				scStr="400 Bad Request";
			break;

			case scUnauthorized:
				scStr="401 Unauthorized";
			break;

			case scForbidden:
				scStr="403 Forbidden";
			break;

			case scInternalError:
				scStr="500 Internal Server Error";
			break;

			case scNotImplemented:
				scStr="501 Not Implemented";
			break;

			case scBadGateway:
				scStr="502 Bad Gateway";
			break;

			case scServiceUnavailable:
				scStr="503 Service Unavailable";
			break;

			case scNotFound:
				scStr="404 Not Found";
			break;

			default:
				scStr="500 Internal Server Error";
			break;
		}
	return scStr;
	}

	//---------------------------------------------------------------------

	public static String getStatusStringHTML(int statusCode)
	{
		String scHTML;

		// The 200 case gives an empty page, so a bare 200 from the first writeResponseHeader
		// carries Content-Length 0 and no body.
		switch(statusCode)
		{
			case scOK:
				scHTML="";
			break;

			case scCreated:
			   	scHTML= "<html><body><h1>201 Created</h1><hr>The file was created successfully.</body></html>";
			break;

			case scAccepted:
			   	scHTML= "<html><body><h1>202 Accepted</h1><hr>The request was accepted.</body></html>";
			break;

			case scNoContent:
				scHTML="<html><body><h1>204 No Content</h1><hr>Document contains no data.</body></html>";
			break;

			case scMultipleChoices:
				scHTML="<html><body><h1>300 Multiple Choices</h1><hr>The are mutiple choices of the requested file.</body></html>";
			break;

			case scMovedPerm:
				scHTML="<html><body><h1>301 Moved Permanently</h1><hr>The file has been permanently moved.</body></html>";
			break;

			case scMovedTemp:
				scHTML="<html><body><h1>302 Moved Temporarily</h1><hr>The file has been temporarily moved.</body></html>";
			break;

			case scNotModified:
				scHTML="<html><body><h1>304 Not Modified</h1><hr>The file was not modified.</body></html>";
			break;

			case scBadRequest:
				scHTML="<html><body><h1>400 Bad Request</h1><hr>Bad HTTP request type received.</body></html>";
			break;

			case scUnauthorized:
				scHTML="<html><body><h1>401 Unauthorized</h1><hr>You are not authorized to access the requested data.</body></html>";
			break;

			case scForbidden:
				scHTML="<html><body><h1>403 Forbidden</h1><hr>Access forbidden.</body></html>";
			break;

			case scNotFound:
				scHTML="<html><body><h1>404 Not Found</h1><hr>The file was not found on this server.</body></html>";
			break;

			case scInternalError:
				scHTML="<html><body><h1>500 Internal Server Error</h1><hr>The server has encountered an internal error.</body></html>";
			break;

			case scNotImplemented:
				scHTML="<html><body><h1>501 Not Implemented</h1><hr>The requested action is not implemented by this server.</body></html>";
			break;

			case scBadGateway:
				scHTML="<html><body><h1>502 Bad Gateway</h1><hr>Bad gateway encountered.</body></html>";
			break;

			case scServiceUnavailable:
				scHTML="<html><body><h1>503 Service Unavailable</h1><hr>The requested service is unavailable.</body></html>";
			break;

			default:
				scHTML="<html><body><h1>500 Internal Server Error</h1><hr>Internal Error.</body></html>";
			break;
		}
		return scHTML;
	}

	//---------------------------------------------------------
}
