/*
 * Serves one client connection: run takes the socket as its data, reads the request line and
 * headers into the env table, checks Basic authorization against configured path prefixes, then
 * dispatches. A request whose first path segment maps to a configured redirect base is forwarded
 * through Redirector; otherwise GET and POST go to their handlers and anything else gets a Not
 * Implemented header. The socket, streams, env and reqMethod fields are set by run and shared by
 * every helper, so run must set them before parsing starts. After the response is written, run
 * flushes, pauses 100 ms and closes the streams and the socket.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.appserver.util.Log;
import ch.tormelia.appserver.util.Worker;
import ch.tormelia.util.Base64Codec;
import ch.tormelia.util.Map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class HTTPRequest implements Worker
{
  static final int rUNK=0;
  static final int rGET=1;
  static final int rPOST=2;
  static final int rHEAD=3;
  static final int rPUT=4;

  private Socket socket;
  private int reqMethod;
  private Hashtable env;

  private InputStream in;
  private OutputStream out;

  /**
   * Line buffer reused by readln; it starts at 2048 chars and doubles when full, and being a field
   * it keeps its grown size for later lines.
   */
  private char buffer[]=new char[2048];
  
  /**
   * Takes each byte as one char. LF ends the line, and a CR is dropped wherever it appears. End of
   * stream returns what was read, or "" if nothing was. An I/O error also returns "", which
   * parseRequestHeader treats as the end of the header.
   */
  private String readln()
  {
    try
    {
      int ch=0, i=0;
      while(true)
      {
        ch=in.read();
	if (ch<0)
	{
	  if (i>0) return new String(buffer,0,i);
	  return "";
	}
	else if (ch==10) return new String(buffer,0,i);
	else if (ch==13) continue;
  	else if (i==buffer.length)
	{
	  // a line of a million characters or more ends the header
	  if (i>=1048576) return "";
	  // Growth goes 2048, 4096 and so on up to 1048576 chars; a line that fills that size returns
	  // "" at the check above. The log shows the line's first 100 chars.
	  Log.error("increasing buffer for "+(new String(buffer,0,100))+" from "+socket.getInetAddress().toString()+" ...");
	  char b[]=new char[buffer.length*2];
	  for(int j=0; j<i; j++)
	    b[j]=buffer[j];
	  buffer=b;
	  b=null;	 
	}
	buffer[i++]=(char)ch;
      }
    }
    catch(IOException ioe) {}
    
    return "";
  }

  /**
   * With no URL, the request passes. Without an Authorization header, it fails when the
   * lower-cased URL starts with any configured prefix. With a header, only the Basic form and a
   * colon are checked here, and the user and password are stored in env for the handlers.
   */
  private boolean authentified()
  {
    String url=(String)env.get("URL");
    if (url==null) return true;
    
    String auth=(String)env.get("Authorization");
    if (auth==null)
    {
      Vector paths=ConfigDB.getHTTPAuthentify();     
      for(int i=0; i<paths.size(); i++)
        if (url.toLowerCase().startsWith((String)paths.elementAt(i)))
	  return false;
      return true;
    }
    else
    {
      if (!auth.startsWith("Basic ")) return false;
      
      String decode=Base64Codec.decode(auth.substring(6));
      int index=decode.indexOf(":");
      if (index<0) return false;

      // Splits at the first colon, so "u:a:b" gives user "u" and password "a:b".
      env.put("user",decode.substring(0,decode.indexOf(":")));
      env.put("password",decode.substring(decode.indexOf(":")+1));
      return true;
    }
  }
  
  /**
   * Drops the first character (the leading slash) and splits at '?': "/a/b?x=1" gives URL "a/b"
   * and Query-String "x=1".
   */
  private void putURL(String url)
  {
    int index=url.indexOf('?');
    if (index>=0)
    {
      env.put("URL",url.substring(1,index));
      if (index<url.length())
        env.put("Query-String",url.substring(index+1));
    }
    else env.put("URL",url.substring(1));
  }
  
  /**
   * A line whose first token is GET, POST, HEAD or PUT sets the method and URL. Any other line is
   * stored as a header under its name as written, with the value trimmed, or with an empty value
   * when it has no colon. A blank line ends the loop; an exception keeps whatever was stored so
   * far.
   */
  private void parseRequestHeader()
  {
    try
    {
      reqMethod=rUNK;
      env.put("Remote-Host",socket.getInetAddress().toString());
      while(true)
      {
        String buffer=readln();
  
        StringTokenizer tok=new StringTokenizer(buffer);
        if (!tok.hasMoreTokens())
        {
	  env.put("Request-Port",""+socket.getLocalPort());
	  return;
	}

        String reqMethodStr=tok.nextToken();
	
        if (reqMethodStr.equals("GET"))
          { reqMethod=rGET; env.put("Request-Method",reqMethodStr); if (tok.hasMoreTokens()) putURL(tok.nextToken()); }
        else if (reqMethodStr.equals("POST"))
          { reqMethod=rPOST; env.put("Request-Method",reqMethodStr); if (tok.hasMoreTokens()) putURL(tok.nextToken()); }
        else if (reqMethodStr.equals("HEAD"))
          { reqMethod=rHEAD; env.put("Request-Method",reqMethodStr); if (tok.hasMoreTokens()) putURL(tok.nextToken()); }
        else if (reqMethodStr.equals("PUT"))
          { reqMethod=rPUT; env.put("Request-Method",reqMethodStr); if (tok.hasMoreTokens()) putURL(tok.nextToken()); }
        else
        {
          int index=buffer.indexOf(":");
          if (index>0) env.put(buffer.substring(0,index),buffer.substring(index+1).trim());
          else env.put(buffer,"");
        }
      }
    }
    catch(Exception e) { Log.error("Exception parseRequestHeader",e); }
  }

  private void dispatchRequest()
  {
    HTTPRequestHandler req=null;
    String url=(String)env.get("URL");
    if (url!=null) while(url.startsWith("/")) url=url.substring(1);

    if (url!=null)
    {
      int index=url.indexOf("/");
      if (index>0)
      {
        String redirect_base=ConfigDB.getRedirector(url.substring(0,index));
        if (redirect_base!=null)
        {
	  Redirector.redirectResource(redirect_base+"/"+url.substring(index+1),env,in,out);
	  return;
	}
      }
    }

    switch(reqMethod)
    {
      case rGET: req=new GETRequestHandler(env,in,out); break;
      // A POST to a URL ending in ".igs" is served by the GET handler. HEAD, PUT and unknown
      // methods leave req null.
      case rPOST: if (url.endsWith(".igs")) req=new GETRequestHandler(env,in,out); else req=new POSTRequestHandler(env,in,out); break;
    }
    if (req!=null) req.executeRequest();
    else HTTPMessage.writeResponseHeader(out,HTTPMessage.scNotImplemented);
  }

  /**
   * data must be a connected Socket; each call starts a new env.
   */
  public void run(Object data)
  {
    try
    {
      socket=(Socket)data;
      env=new Map(10);
      in=socket.getInputStream();
      out=socket.getOutputStream();

      parseRequestHeader();

      if (!authentified())
      {
        // The unauthorized response carries only a header, and no handler runs.
        HTTPMessage.writeResponseHeader(out,HTTPMessage.scUnauthorized);
      }
      else
        dispatchRequest();

      out.flush();
      try { Thread.sleep(100); } catch(Exception e) {}
      out.close();
      in.close();
      socket.close();
      
      System.gc();
    }
    catch(Exception e)
    {
      // On any exception only the socket is closed.
      Log.error("IOException in ClientRequest",e);
      try { socket.close(); } catch(Exception e2) {}
    }
  }
}
