/*
 * Gives the whole server one static entry point for logging: setLogger stores a Logger, and every
 * other method forwards its call unchanged to it. setLogger must therefore run before any logging
 * or nest-level call.
 */
package ch.tormelia.appserver.util;

/**
 * The app server's log: each call goes to the logger set at start-up.
 */
public class Log
{
   /**
    * Shared by all threads and package-private, so classes in this package can also read or
    * replace it directly.
    */
   static Logger logger;

   public static void setLogger(Logger logger)
   {
      Log.logger = logger;
   }

   public static Logger getLogger()
   {
      return logger;
   }

   /**
    * The nest level lives in the logger, not here, so replacing the logger also replaces the level
    * in force.
    */
   public static void setNestLevel(int nest_level)
   {
      logger.setNestLevel(nest_level);
   }

   public static void incNestLevel()
   {
      logger.incNestLevel();
   }

   public static void decNestLevel()
   {
      logger.decNestLevel();
   }

   public static void debug(String message)
   {
      logger.debug(message);
   }

   public static void message(String message)
   {
      logger.message(message);
   }

   public static void warning(String warning)
   {
      logger.warning(warning);
   }

   public static void error(String error)
   {
      logger.error(error);
   }

   public static void error(String error,Exception e)
   {
      logger.error(error,e);
   }

   public static void syserr(String error)
   {
      logger.syserr(error);
   }

   public static void syserr(String error,Exception e)
   {
      logger.syserr(error,e);
   }

   public static void security(String sec_error)
   {
      logger.security(sec_error);
   }
}
