/*
 * Writes typed, timestamped log lines to the console and to an append-mode log file named by
 * config, keeps the last 100 lines in an in-memory ring buffer, and can also insert each entry
 * into a database table through an ODBC proxy. All state except module is static, so every
 * instance shares the file, counters, nesting level and buffer. open() must run first: it sets the
 * path and stream, truncates the file when CLEAR_LOG is ON (the default), and connects to the
 * database when LOG_TO_DB is ON. syserr can also mail the buffered tail to an address.
 */
package ch.tormelia.appserver.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FileLogger implements Logger
{
   final static int buffer_size = 100;
   static String logFile;
   static FileOutputStream log;
   /**
    * Each level adds three spaces of indent before the message text.
    */
   static int nestLevel = 0;
   /**
    * Counts error and syserr calls; error(message,e) and syserr with an exception also add one per
    * stack frame, since every frame is logged through error().
    */
   static int errorCount = 0;
   static boolean logToDB = false;
   static String odbcSource = null;
   static ODBCProxy db = new ODBCProxy();
   static String[] buffer = new String[buffer_size];
   /**
    * Next slot to write; it wraps to 0 after the last slot.
    */
   static int buffer_pos = 0;

   /**
    * Per-instance prefix, left out of the line when empty.
    */
   String module = "";

   public void setModule(String module)
   {
      this.module = module;
   }

   public String getModule()
   {
      return this.module;
   }

   public int getErrorCount()
   {
      return errorCount;
   }

   /**
    * Opens a new read stream on each call and returns null when it can't, including before open()
    * has set logFile.
    */
   public FileInputStream getLogFile()
   {
      try
      {
         return new FileInputStream(logFile);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   public boolean open()
   {
      logFile = ConfigDB.getAppServerLog();
      try
      {
         log = new FileOutputStream(logFile,true);
         // CLEAR_LOG defaults to ON, so the file is truncated at open unless the option says
         // otherwise.
         if (ConfigDB.getOptionNVL("","CLEAR_LOG","ON").
                compareTo("ON") == 0)
         {
            clear();
         }

         if (ConfigDB.getOptionNVL("","LOG_TO_DB","").
                equals("ON"))
         {
            odbcSource = ConfigDB.getOption("","ODBC_SOURCE");

            // logToDB turns on only when a source is configured and the connect succeeds;
            // otherwise database logging stays off without a message.
            if (odbcSource != null &&
                db.connect(odbcSource,
                           ConfigDB.getOptionNVL("","ODBC_USER",""),
                           ConfigDB.getOptionNVL("","ODBC_PASSWORD","")))
            {
               logToDB = true;
            }
         }

         return true;
      }
      catch (Exception e)
      {
         System.out.println("unable to open log file " + logFile);
         return false;
      }
   }

   /**
    * Closes the current stream, reopens the file truncated and empties the ring buffer; if the
    * reopen fails, log is null and writeMsg then prints to the console only, its
    * NullPointerException being swallowed.
    */
   public void clear()
   {
      try
      {
         close();
         log = new FileOutputStream(logFile,false);
         for (int i = 0; i < buffer_size; i++)
         {
            buffer[i] = null;
         }
         buffer_pos = 0;
      }
      catch (Exception e)
      {
         log = null;
         System.out.println("unable to clear log file " + logFile);
      }
   }

   private void close()
   {
      try
      {
         log.close();
      }
      catch (Exception e)
      {
      }
   }

   private void write(String s)
   {
      try
      {
         System.out.print(s);
         log.write(s.getBytes());
      }
      catch (Exception e)
      {
      }
   }

   public void setNestLevel(int level)
   {
      nestLevel = level;
   }

   public int getNestLevel()
   {
      return nestLevel;
   }

   public void incNestLevel()
   {
      nestLevel++;
   }

   public void decNestLevel()
   {
      nestLevel--;
   }

   // double les apostrophes pour une chaine SQL
   private static String sqlQuote(String v)
   {
      return v == null ? null : v.replace("'","''");
   }

   /**
    * Builds "TYPE, module, time, indent+text"; e.g. type ERROR, module ftp, nestLevel 2 gives
    * ERROR, ftp, the time, then six spaces and the text. Synchronized on the class so lines and
    * buffer_pos stay consistent across threads.
    */
   private static synchronized void writeMsg(String module,String t,String s)
   {
      String message = t + ", ";

      if (module.equals("") == false) message = message + module + ", ";

      String time = SysUtil.getDateAndTime();
      message = message + time + ", ";

      for (int i = 0; i < nestLevel; i++)
      {
         message = message + "   ";
      }
      message = message + s;

      try
      {
         // Log dans un tampon clonque en mémoire
         if (buffer_pos >= buffer_size) buffer_pos = 0;
         buffer[buffer_pos] = message;
         buffer_pos++;

         System.out.println(message);
         // Lines end with CRLF and are flushed one by one.
         log.write((message + "\r\n").getBytes());
         log.flush();
      }
      catch (IOException e)
      {
         try
         {
            // rouvre le fichier log et reessaie
            log.close();
            // The retry reopens the path from config in append mode; if it fails again, the line
            // is lost from the file only.
            log = new FileOutputStream(ConfigDB.getAppServerLog(),true);
            log.write((message + "\r\n").getBytes());
            log.flush();
         }
         catch (Exception ee)
         {
         }
      }
      catch(Exception e) {}

      // The database row gets the raw text s without indent, each value quoted by sqlQuote.
      if (logToDB)
      {
         String insert =
            "insert into gs_appserver_log (type,module,event_time,message) values ('" +
            sqlQuote(t) + "','" + sqlQuote(module) + "','" + sqlQuote(time) + "','" +
            sqlQuote(s) + "');";

         db.execSQL(insert);
      }
   }

   // retourne le contenu du tampon log clonque en mémoire
   public Vector getLogTail()
   {
      // Starts at buffer_pos, the oldest slot once wrapped, and walks all 100 slots once, skipping
      // nulls, so lines come oldest first; e.g. pos 3 after a wrap yields slots 3..99 then 0..2,
      // while before any wrap the empty slots drop out and slots 0..pos-1 remain.
      Vector tail = new Vector(buffer_size);
      int i = buffer_pos % buffer_size;

      do
      {
         if (buffer[i] != null) tail.add(buffer[i]);
         i++;

         if (i >= buffer_size) i = 0;
      }
      while (i != buffer_pos % buffer_size);

      return tail;
   }

   public void debug(String message)
   {
      // Debug lines appear only when the configured debug value is exactly ON.
      if (ConfigDB.getDebug().compareTo("ON") == 0)
      {
         writeMsg(module,"DEBUG",message);
      }
   }

   public void message(String message)
   {
      writeMsg(module,"MESSAGE",message);
   }

   public void warning(String message)
   {
      writeMsg(module,"WARNING",message);
   }

   public void error(String message)
   {
      errorCount++;
      writeMsg(module,"ERROR",message);
   }

   private void logStackTrace(Exception e)
   {
      StackTraceElement trace[] = e.getStackTrace();
      for (int i = 0; i < trace.length; i++)
      {
         error("   at " + trace[i].toString());
      }
   }

   public void error(String message,Exception e)
   {
      error(message + ": " + e.toString());
      logStackTrace(e);
   }

   /**
    * Counts and logs the message; if email is non-null, it writes the ring buffer to the log path
    * plus "2", mails that copy and deletes it, swallowing any failure.
    */
   public void syserr(String message,String email)
   {
      errorCount++;

      writeMsg(module,"SYSERR",message);

      if (email == null) return;

      try
      {
         String copy = ConfigDB.getAppServerLog() + "2";

         FileOutputStream out = new FileOutputStream(copy);
         Vector l = getLogTail();

         for (int i = 0; i < l.size(); i++)
         {
            out.write(((String) l.elementAt(i) + "\r\n").getBytes());
            out.flush();
         }

         out.close();

         EMail.send(email,
                    ConfigDB.getAppliName() + ": syserr on " +
                    "AppServer" + " " + ConfigDB.getHostURL(),
                    copy);

         FileUtil.deleteFile(copy);
      }
      catch (Exception e)
      {
      }
   }

   public void syserr(String message)
   {
      // Uses the configured admin address as the recipient.
      syserr(message,ConfigDB.getAdminEMail());
   }

   public void syserr(String message,String email,Exception e)
   {
      syserr(message + ": " + e.toString(),email);
      logStackTrace(e);
   }

   public void syserr(String message,Exception e)
   {
      syserr(message,ConfigDB.getAdminEMail(),e);
   }

   public void security(String message)
   {
      writeMsg(module,"SECURITY",message);
   }

}
