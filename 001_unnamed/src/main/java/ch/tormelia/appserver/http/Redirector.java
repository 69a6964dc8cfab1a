/*
 * Forwards a request to another HTTP or HTTPS server and streams the reply back. redirectResource
 * opens a socket to the host named in an absolute URL and writes the request line and every env
 * entry as a header. It then copies a request body of Content-Length bytes, followed by the
 * response headers and a body framed by Content-Length or chunked encoding. readln and writeln
 * work on raw bytes with LF line ends.
 */
package ch.tormelia.appserver.http;

import ch.tormelia.appserver.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class Redirector
{
  /**
   * Strips trailing LFs and then trailing CRs: "a\r\n" becomes "a".
   */
  private static String eliminateNewLine(String s)
  {
    if (s==null) return s;
    
    int i;
    for(i=s.length(); (i>0)&&(s.charAt(i-1)=='\n'); i--);
    for(; (i>0)&&(s.charAt(i-1)=='\r'); i--);
  
    return s.substring(0,i);
  }  

  /**
   * Reads bytes up to LF into a buffer that starts at 1024 and doubles without limit. It returns
   * null at end of stream with nothing read, or on an I/O error; callers stop on null.
   */
  public static String readln(InputStream f)
  {
    try
    {
      byte buffer[]=new byte[1024];
      int ch=0, i=0;
      while(true)
      {
        ch=f.read();
	if (ch<0)
	{
	  if (i>0) return eliminateNewLine(new String(buffer,0,i));
	  return null;
	}
	else if (ch==10) return eliminateNewLine(new String(buffer,0,i));
  	else
	{
	  if (i==buffer.length)
	  {
	    byte b[]=new byte[buffer.length*2];
	    System.arraycopy(buffer,0,b,0,i);
	    buffer=b;
	  }
	  buffer[i++]=(byte)ch;
	}
      }
    }
    catch(IOException ioerr) { Log.debug(ioerr.toString()); }
    return null;
  }

  /**
   * Ends each line with a bare LF, encodes it with the platform default charset and ignores write
   * errors.
   */
  private static void writeln(OutputStream o,String line)
  {
    try { o.write((line+"\n").getBytes()); } catch(Exception ioe) {}
  }

  public static void redirectResource(String url, Hashtable env, InputStream in, OutputStream out)
  {
    Socket s=null;
    try
    {
      String method=(String)env.get("Request-Method");
      
      int index=url.indexOf(":");
      
      String protocol=(url.substring(0,index)).toLowerCase();
      url=url.substring(index+3);

      index=url.indexOf("/");
      
      String server=(url.substring(0,index)).toLowerCase();
      url=url.substring(index);
      
      int port=80;

      index=server.indexOf(":");
      if (index>0)
      {
        port=Integer.parseInt(server.substring(index+1));
        server=server.substring(0,index);
      }
      else
      {
        if (protocol.equals("http")) port=80;
        else if (protocol.equals("https")) port=443;
        else port=999;
      }
      
      Log.debug("**************************");
      Log.debug("protocol="+protocol);
      Log.debug("server="+server);
      Log.debug("port="+port);
      Log.debug("relative url="+url);
      Log.debug("**************************");
      
      try
      {
        if (protocol.equals("https"))
        {
	  SocketFactory f=SSLSocketFactory.getDefault();
	  s=f.createSocket(server,port);
	}
	else s=new Socket(server,port);
      }
      catch (Exception e)
      {
        // On a connection failure nothing is written to the client.
        Log.error("Redirector: "+e);
        return;
      }

      int rlength=-1;
      OutputStream rout=s.getOutputStream();
      
      Log.debug("redirect request "+method+" "+url+" HTTP/1.1");
      writeln(rout,method+" "+url+" HTTP/1.1");

      // URL, Host and Request-Port get the target's values; other entries pass unchanged, in the
      // table's order.
      Enumeration e=env.keys();
      while(e.hasMoreElements())
      {
        String key=(String)e.nextElement();
	String val=(String)env.get(key);
        if (key.toLowerCase().equals("url")) val=url;
	else if (key.toLowerCase().equals("host")) val=server;
	else if (key.toLowerCase().equals("request-port")) val=""+port;
	
	writeln(rout,key+": "+val);
	
	// A Content-Length key in any case sets how many body bytes are copied from the client; an
	// unparsable value means none are.
	if (key.toLowerCase().equals("content-length"))
	{
	  try { rlength=Integer.parseInt(val); } catch(Exception err) { rlength=-1; }
	}
      }
      writeln(rout,"");
      Log.debug("");
      
      if (rlength>0)
      {
        int lengthr=0;
	byte buffer[]=new byte[rlength];
	int l; 
	// Reads until rlength bytes have arrived or the stream ends.
	do
	{
	  l=in.read(buffer,lengthr,rlength-lengthr);
	  if (l<0) break;
	  lengthr+=l;
	}
	while(lengthr!=rlength);
	rout.write(buffer);
	buffer=null;
      }
      rout.flush();

      InputStream rin=s.getInputStream();
	      
      int clength=-1;
      String encoding="";
      
      String buffer;
      // Copies response headers until a blank line or end of stream, noting Content-Length and the
      // lower-cased Transfer-Encoding.
      while(true)
      {
        buffer=readln(rin);
        if (buffer==null) break;
        if (buffer.equals("")) break;
		
        if (buffer.toLowerCase().startsWith("content-length:"))
	{ 
	  index=buffer.indexOf(":");
	  clength=Integer.parseInt(buffer.substring(index+2).trim());
	}
	else if (buffer.toLowerCase().startsWith("transfer-encoding:"))
	{
	  index=buffer.indexOf(":");
	  encoding=(buffer.substring(index+1).trim()).toLowerCase();
	}
	writeln(out,buffer);
      }
      writeln(out,"");
      Log.debug("");
      
      // A fixed-length body is read until clength bytes arrive or the stream ends. With neither a
      // length nor chunked encoding, only the headers reach the client.
      if (clength>0)
      {
        byte b[]=new byte[clength];
	int len;
	int pos=0;
	while(clength>0)
	{
	  len=rin.read(b,pos,clength);
	  if (len<0) break;
	  pos+=len;
	  clength-=len;
	}
	out.write(b);
      }
      else
      {
        if (encoding.equals("chunked"))
	{
	  // each chunk with its size line, its bytes as they come and their line end; after the
	  // last chunk (size 0) the lines up to a blank one
	  int size=1;
	  while(true)
	  {
	    buffer=readln(rin);
	    if (buffer==null) break;
	    writeln(out,buffer);
	    if (size==0) { if (buffer.equals("")) break; continue; }
	    // The size is hex before any ';': "1a;x" gives 26, so 28 bytes are copied, including the
	    // chunk's CRLF. size starts at 1 so that the first line is parsed as a size.
	    size=Integer.parseInt(buffer.split(";")[0].trim(),16);
	    if (size==0) continue;
	    byte b[]=new byte[size+2];
	    int len;
	    int pos=0;
	    while(pos<b.length && (len=rin.read(b,pos,b.length-pos))>=0) pos+=len;
	    out.write(b,0,pos);
	  }
	}
      }
      
      out.flush();
    }
    catch(Exception e) { Log.debug("Redirector: "+e); }
    finally
    {
      // Only the remote socket is closed here; the client's streams stay with the caller.
      try { if (s!=null) s.close(); } catch(IOException e) {}
    }
  }
}
