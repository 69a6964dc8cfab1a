/*
 * Forwards log calls to a single Logger set through setLogger. The overloads taking a Job also
 * append the line, with a severity prefix, to that job's own log. errorCount goes up once for each
 * error or syserr call, including the Job and Exception overloads. setLogger must run before any
 * other call, because logger is used without a null check.
 */
import ch.tormelia.appserver.util.Logger;

import java.io.FileInputStream;

/** static access to the server logger and log file */
public class Log {
    static Logger logger;

    /**
     * Read through getErrorCount; nothing in this class resets it.
     */
    static int errorCount = 0;
    
    public static void setLogger(Logger l) {
        Log.logger = l;
    }

    public static int getErrorCount() {
        return errorCount;
    }

    /**
     * Returns null on any failure to open the file, so callers must check the result.
     */
    public static FileInputStream getLogFile() {
        try {
            return new FileInputStream(ConfigDB.getGeoShopLog());
        } catch (Exception e) {
            return null;
        }
    }

    /** clear log */
    public static void clear() {
        logger.clear();
    }

    public static void setNestLevel(int level) {
        logger.setNestLevel(level);
    }

    public static int getNestLevel() {
        return logger.getNestLevel();
    }

    public static void incNestLevel() {
        logger.incNestLevel();
    }

    public static void decNestLevel() {
        logger.decNestLevel();
    }

    public static void debug(String message) {
        logger.debug(message);
    }

    public static void debug(String message, Job j) {
        debug(message);
        // The server logger always receives the message; the job log gets it only while the DEBUG
        // option is ON, which defaults to OFF.
        if (ConfigDB.getOptionNVL("DEBUG", "OFF")
                .compareTo("ON") == 0)
            j.appendToLog("DEBUG " + message);
    }

    public static void message(String message) {
        logger.message(message);
    }

    public static void message(String message, Job j) {
        message(message);
        // Plain messages go into the job log without a prefix, unlike the other levels.
        j.appendToLog(message);
    }

    public static void warning(String message) {
        logger.warning(message);
    }

    public static void warning(String message, Job j) {
        warning(message);
        j.appendToLog("WARNING " + message);

    }

    public static void error(String message) {
        errorCount++;
        logger.error(message);
    }

    public static void error(String message, Job j) {
        error(message);
        j.appendToLog("ERROR " + message);
    }

    public static void error(String message, Exception e) {
        errorCount++;
        logger.error(message, e);
    }

    public static void syserr(String message) {
        errorCount++;
        logger.syserr(message);
    }

    public static void syserr(String message, Exception e) {
        errorCount++;
        logger.syserr(message, e);
    }

    public static void syserr(String message, Job j) {
        syserr(message);
        j.appendToLog("SYSERR " + message);
    }

    public static void security(String message) {
        // Security events are not counted in errorCount.
        logger.security(message);
    }

    public static void security(String message, Job j) {
        security(message);
        j.appendToLog("SECURITY " + message);
    }
    
}
