/*
 * Makes one remote call per execute. The arguments are serialised into a deflated buffer and
 * POSTed to a URL built from service, port, session id, request id and a call counter. The
 * inflated answer is parsed as an error code followed by either a message or the result Vector.
 * Transport failures give NETWORK_ERROR, a status other than 200 gives that status as the code,
 * and an unreadable answer gives UNKNOWN_ERROR.
 */
package ch.tormelia.net;

import ch.tormelia.appserver.util.Logger;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Calls a function of another app server: POST /service?port:sessionid:reqid:n with the
 * arguments as a deflated serial Vector; the answer is the error code, then the message
 * or the result Vector.
 */
public class HTTPCallClient
{
   /**
    * The counter is shared by all instances and advanced under the class lock, so each call in the
    * process gets its own number: 1, 2, 3 in call order.
    */
   private static long callNumber = 0;

   private String server;
   private String service;
   private String port;
   private int reqid;
   private int sessionid;

   public HTTPCallClient(String server,String service,String port,int reqid,int sessionid)
   {
      this.server = server;
      this.service = service;
      this.port = port;
      this.reqid = reqid;
      this.sessionid = sessionid;
   }

   private static synchronized long nextCall()
   {
      return ++callNumber;
   }

   public Vector execute(Vector arguments) throws HTTPCallException
   {
      // With server S, service Internal, port Registry, session 0, request 1 and fourth call, the
      // URL is S/Internal?Registry:0:1:4.
      String url = server + "/" + service + "?" + port + ":" + sessionid + ":" + reqid + ":" + nextCall();
      InputStream in;
      try
      {
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         DeflaterOutputStream zip = new DeflaterOutputStream(body);
         new SerialOutputStream(zip).write(arguments);
         // finish flushes the remaining compressed data into body; without it the size taken below
         // would be too small and the body cut short.
         zip.finish();

         HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
         c.setRequestMethod("POST");
         c.setDoOutput(true);
         // The body is built in full first so its exact length can be declared and streamed
         // without chunking.
         c.setFixedLengthStreamingMode(body.size());
         OutputStream out = c.getOutputStream();
         body.writeTo(out);
         out.close();

         int status = c.getResponseCode();
         if (status != HttpURLConnection.HTTP_OK)
         {
            throw new HTTPCallException(status,"HTTP status " + status + " from " + url);
         }
         in = c.getInputStream();
      }
      catch (HTTPCallException e)
      {
         // Rethrown unchanged so the HTTP status code is not replaced by NETWORK_ERROR in the
         // catch below.
         throw e;
      }
      catch (Exception e)
      {
         throw new HTTPCallException(HTTPCallException.NETWORK_ERROR,e.toString());
      }

      try
      {
         SerialInputStream si = new SerialInputStream(new InflaterInputStream(in));
         // A missing or non-Integer code fails here and is reported as UNKNOWN_ERROR by the last
         // catch.
         int error = ((Integer) si.read()).intValue();
         if (error != 0)
         {
            String message = (String) si.read();
            in.close();
            throw new HTTPCallException(error,message);
         }
         Vector results = (Vector) si.read();
         in.close();
         return results;
      }
      catch (HTTPCallException e)
      {
         // Rethrown so the server's own code and message reach the caller instead of
         // UNKNOWN_ERROR.
         throw e;
      }
      catch (Exception e)
      {
         throw new HTTPCallException(HTTPCallException.UNKNOWN_ERROR,"invalid answer from " + url + ": " + e);
      }
   }

   public Vector executeWithLogger(Vector arguments,Logger logger) throws HTTPCallException
   {
      // Logs before the call and again on failure, then rethrows the same exception.
      logger.debug("call " + server + "/" + service + " " + port + " " + reqid);
      try
      {
         return execute(arguments);
      }
      catch (HTTPCallException e)
      {
         logger.error("call " + server + "/" + service + " " + port + " " + reqid + " failed: " + e.getMessage());
         throw e;
      }
   }
}
