/*
 * Serves a POST by looking up the RequestServer registered for the URL, decoding the port, session
 * and request ids from the query string, and filling a SerialRequest with them, env and the parsed
 * body. It then runs the service and writes the marshalled request to the client. A rejection
 * before execution goes out through sendError in the same SerialRequest output format, and a
 * service exception is written as a server error in that same output.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.HttpDB;
import ch.tormelia.appserver.module.RequestServer;
import ch.tormelia.appserver.module.SerialRequest;
import ch.tormelia.appserver.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class POSTRequestHandler implements HTTPRequestHandler
{
  private Hashtable env;
  private InputStream in;
  private OutputStream out;

  private POSTRequestHandler() { }
  public POSTRequestHandler(Hashtable env, InputStream in, OutputStream out) { this.env=env; this.in=in; this.out=out; }

  /**
   * Builds a SerialRequest holding only env and the error, then writes it to the client.
   */
  public void sendError(int state, String message)
  {
    SerialRequest r=new SerialRequest(); 
    r.setEnv(env);
    r.setError(state,message);
    r.marshalOutput(out);
  }
  
  public void executeRequest()
  {
    env.put("SERVER_SOFTWARE","AppServer 1.9e");
    String url=(String)env.get("URL");
    String queryString=(String)env.get("Query-String");

    while(url.startsWith("../")) url=url.substring(3);
    if (url.startsWith("/")) url=url.substring(1);

    Log.debug("POST");
    Log.debug("   from: "+(String)env.get("Remote-Host"));
    Log.debug("   url: "+url);
    if(queryString!=null) Log.debug("   query: "+queryString);
    
    RequestServer rs=HttpDB.getPOSTServer(url);
    if (rs==null) { sendError(HTTPServer.INTERFACE_ERROR,"unknown service "+url); Log.debug("not done 1."); return; }
    
    if (queryString==null) { sendError(HTTPServer.INTERFACE_ERROR,"invalid query string "+null); Log.debug("not done 2."); return; }

    String port;
    int sessionid;
    int reqid;
    
    try
    {
      // Expects four colon-separated tokens: "p1:12:0x1F:1000" gives port "p1", session 12 and
      // request 31, since Integer.decode accepts hex. The fourth token is only checked as a long.
      // A missing or bad token throws and is answered with an error.
      StringTokenizer t=new StringTokenizer(queryString,":");
      port=t.nextToken();
      sessionid=Integer.decode(t.nextToken()).intValue();
      reqid=Integer.decode(t.nextToken()).intValue();
      Long.parseLong(t.nextToken());
    }
    catch(Exception e)
    { sendError(HTTPServer.INTERFACE_ERROR,"invalid query string "+queryString); Log.debug("not done 3."); return; }

    // The service's class loader becomes this thread's context loader before the body is parsed
    // and the service runs.
    ClassLoader cl = rs.getClass().getClassLoader();
    Thread.currentThread().setContextClassLoader(cl);

    SerialRequest r=new SerialRequest();
    r.setService(url);
    r.setPort(port);
    r.setRequestId(reqid);
    r.setSessionId(sessionid);
    r.setEnv(env);
    // The body is parsed before execute. A service exception only sets SERVER_ERROR, and the
    // output is still written.
    r.parseInput(in);

    try { rs.execute(r); }
    catch(Exception e)
    {
      Log.error("server error (post): "+e.toString(),e);
      r.setError(HTTPServer.SERVER_ERROR,e.toString());
    }

    r.marshalOutput(out);
    Log.debug("done.");
  }
}
