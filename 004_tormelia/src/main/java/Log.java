/*
 * Forwards each call to one shared Logger that setLogger must install first; any call that reaches
 * the logger before then fails on the null field. errorCount is raised only by the error and
 * syserr forms, not by messages, warnings or security notes.
 */
import ch.tormelia.appserver.util.Logger;

public class Log {
static Logger logger;
static int errorCount;

static
{
errorCount=0;
}

public static void setLogger(Logger logger)
{
	Log.logger=logger;
}

public static int getErrorCount()
{
	return errorCount;
}

public static void setNestLevel(int nest_level)
{
	logger.setNestLevel(nest_level);
}

public static int getNestLevel()
{
	return logger.getNestLevel();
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
	// A debug line is written only when the configured value is exactly "ON", with matching case;
	// otherwise the logger is not touched.
	if (ConfigDB.getDebug().equals("ON"))
		logger.message(message);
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
	errorCount++;
	logger.error(error);
}

public static void error(String error, Exception e)
{
	errorCount++;
	logger.error(error,e);
}

public static void syserr(String error)
{
	errorCount++;
	logger.syserr(error);
}

public static void syserr(String error, Exception e)
{
	errorCount++;
	logger.syserr(error,e);
}

public static void security(String sec_error)
{
	logger.security(sec_error);
}
}
