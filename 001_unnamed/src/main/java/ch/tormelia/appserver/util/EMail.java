/*
 * Sends a file's content as an email, either through a configured proxy server session or by
 * running an external command-line mailer from the bin directory once per SMTP host of the
 * destination until one run exits with status 0. The process runner starts the command, collects
 * its stdout lines and then its stderr lines into a caller's vector, and returns the exit status,
 * or -1 on interruption or I/O error. When a proxy is configured it replaces the SMTP path
 * entirely. Both public send methods are synchronized on the class, so only one send runs at a
 * time.
 */
package ch.tormelia.appserver.util;

import ch.tormelia.service.appserver.server.ServerSession;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class EMail
{

   /**
    * Splits on whitespace with StringTokenizer, so an argument with spaces is cut into several
    * tokens even inside quotes; e.g. a \"b c\" becomes the three entries a, \"b and c\".
    */
   private static int exec(String command,Vector logv)
   {
      StringTokenizer st = new StringTokenizer(command);
      String[] cmdarray = new String[st.countTokens()];
      for (int i = 0; st.hasMoreTokens(); i++) cmdarray[i] = st.nextToken();
      return exec(cmdarray,logv);
   }

   /**
    * Returns the exit status, or -1 when the process can't be started (IOException) or the wait is
    * interrupted; every output line is appended to logv, stdout lines first, so logv must not be
    * null.
    */
   private static int exec(String[] cmdarray,Vector logv)
   {
      Process p = null;

      try
      {
         int status = 0;

         p = Runtime.getRuntime().exec(cmdarray);

         try
         {
            // The output streams are read before the process is waited for, so that a full
            // pipe does not stop it.
            if (p.getInputStream() != null)
            {
               String buffer;
               InputStream log = p.getInputStream();
               while (true)
               {
                  buffer = FileUtil.readln(log);
                  if (buffer == null) break;
                  logv.add(buffer);
               }
               log.close();
            }

            if (p.getOutputStream() != null)
            {
               // Closing stdin tells the child that no input will come.
               p.getOutputStream().close();
            }

            if (p.getErrorStream() != null)
            {
               String buffer;
               InputStream err = p.getErrorStream();
               while (true)
               {
                  buffer = FileUtil.readln(err);
                  if (buffer == null) break;
                  logv.add(buffer);
               }
               err.close();
            }

            status = p.waitFor();
            p = null;
         }
         catch (InterruptedException e)
         {
            Log.error(e.toString());

            status = -1;
         }

         System.gc();

         return status;
      }
      catch (IOException e)
      {
         Log.error(e.toString());

         System.gc();

         return -1;
      }
   }

   /**
    * The proxy config is read as a vector whose element 0 is the server and element 1 the
    * password; the whole file goes to the session as one byte array, and any exception is logged
    * and yields false.
    */
   private static boolean sendByProxy(String dest,String subject,String file)
   {
      try
      {
         Vector proxy = ConfigDB.getEMailProxyServer();
         String server = (String) proxy.elementAt(0);
         String password = (String) proxy.elementAt(1);

         ServerSession session = new ServerSession(server);

         BufferedInputStream input = new BufferedInputStream(new
            FileInputStream(file));

         // The buffer is sized from the file length as reported by FileUtil.getFileSize.
         byte content[] = new byte[(int) FileUtil.getFileSize(file)];
         input.read(content);
         input.close();

         return session.sendEMail(password,dest,subject,content);
      }
      catch (Exception e)
      {
         Log.error("unable to send email by proxy",e);
      }

      return false;
   }

   //dest,subject and file should not be empty

   public synchronized static boolean send(String dest,String subject,String file,
                                           Vector attach)

   {
      // On the proxy path the attach vector is not used.
      if (ConfigDB.getEMailProxyServer() != null)
      {
         return sendByProxy(dest,subject,file);
      }
      else
      {
         // An empty host list for dest is treated as an invalid address and nothing is run.
         Vector hosts = ConfigDB.getSMTPHosts(dest);
         if (hosts.size() == 0)
         {
            Log.error("invalid email address " + dest);
            return false;
         }

         String host = null;
         String command = null;
         String source = ConfigDB.getAppServerEMail();

         String mailtype = "";
         if (FileUtil.isHTMLFile(file)) mailtype = " -html";

         Vector logv = new Vector(0);

         // Each host gets one attempt, and the first exit status of 0 returns true at once.
         for (int i = 0; i < hosts.size(); i++)
         {
            host = (String) hosts.elementAt(i);

            // This flat string only feeds the error message; the process is started from args, so
            // a subject with spaces stays one argument.
            command = ConfigDB.getBinDir() + "/blat.exe " + file +
               " -server " + host + " -f " + source + " -s " + '\"' + subject +
               '\"' + " -t " + dest + mailtype;

            Vector args = new Vector(0);
            args.add(ConfigDB.getBinDir() + "/blat.exe");
            args.add(file);
            args.add("-server");
            args.add(host);
            args.add("-f");
            args.add(source);
            args.add("-s");
            args.add(subject);
            args.add("-t");
            args.add(dest);
            // The HTML flag is set when isHTMLFile matched the name or the content.
            if (mailtype.length() > 0) args.add("-html");

            for (int j = 0; j < attach.size(); j++)
            {
               String attachment = (String) attach.elementAt(j);
               command = command + " -attach " + attachment;
               args.add("-attach");
               args.add(attachment);
            }

            // A fresh vector per host means that after the loop only the last host's output is
            // logged.
            logv = new Vector(0);

            if (exec((String[]) args.toArray(new String[args.size()]),logv) == 0) return true;
         }

         // Reached only after every host failed, or never ran; command then holds the last host's
         // command, or null.
         Log.error("unable to send email <" + command + ">");

         for (int i = 0; i < logv.size(); i++)
         {
            Log.message("BLAT> " + logv.elementAt(i));
         }

         return false;
      }
   }

   public synchronized static boolean send(String dest,String subject,String file)
   {
      return send(dest,subject,file,new Vector(0));
   }

}
