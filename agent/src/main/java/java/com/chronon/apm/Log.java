/*
 * Sets up the agent's log4j logger and wraps it with small helpers. init must run before other
 * use: in debug mode it adds only a console appender, otherwise a size-rolled file in a logs
 * directory next to the agent jar plus a console appender. Each init call adds its appenders
 * again, so a second call would duplicate every line. setLogLevel later applies the configured
 * level name.
 */
package java.com.chronon.apm;

import java.com.chronon.apm.libs.org.apache.log4j.ConsoleAppender;
import java.com.chronon.apm.libs.org.apache.log4j.Level;
import java.com.chronon.apm.libs.org.apache.log4j.Logger;
import java.com.chronon.apm.libs.org.apache.log4j.PatternLayout;
import java.com.chronon.apm.libs.org.apache.log4j.RollingFileAppender;
import java.com.chronon.apm.libs.org.apache.log4j.helpers.LogLog;
import java.com.chronon.apm.utils.AgentJarFile;
import java.io.File;
import java.io.IOException;

public class Log {
    private static final String LOG_FILENAME = "dripstat.log";
    private static final int MAX_LOG_BACKUP_FILES = 10;
    private static final String MAX_LOG_FILE_SIZE = "1024KB";
    public static final Logger logger;
    public static volatile boolean DEBUG_MODE;

    static {
        // Suppresses log4j's own internal messages only while the logger is created, then turns
        // them back on.
        LogLog.setQuietMode(true);
        logger = Logger.getLogger(Log.class);
        LogLog.setQuietMode(false);
    }

    public static void init(boolean debugMode) {
        DEBUG_MODE = debugMode;
        try {
            if (DEBUG_MODE) {
                configureDebug();
            } else {
                configure(new File(AgentJarFile.getJarLocation().getParentFile() , "logs"));
            }

        } catch (IOException e) {
            // IOExceptions from setting up the appenders are caught here; those whose message
            // starts with this prefix are dropped silently, and any other is printed to standard
            // error.
            if (!e.getMessage().startsWith("org.apache.log4j.ConsoleAppender cannot be cast to  java.com.")) {
                e.printStackTrace();
            }
        }
    }

    public static void setLogLevel(String logLevel) {
        // An empty string keeps the current level; log4j's toLevel turns a name it doesn't
        // recognize into DEBUG.
        if (!logLevel.isEmpty()) {
            Level level = Level.toLevel(logLevel);
            logger.setLevel(level);
        }
    }

    private static void configure(File logDir) throws IOException {
         logDir.mkdirs();
        // If the directory can't be made, the error is printed and setup still goes on.
        if (!logDir.isDirectory()) {
            System.err.println("DripStat Error: Could not create logs directory");
        }
        File logFile = new File(logDir, LOG_FILENAME);
        PatternLayout pl = new PatternLayout("%d{ISO8601} [%t] %p  %x - %m%n");
        RollingFileAppender rfp = new RollingFileAppender(pl, logFile.getCanonicalPath(), true);
        // Each file rolls over at 1024KB, and at most ten backups are kept.
        rfp.setMaxBackupIndex(MAX_LOG_BACKUP_FILES);
        rfp.setMaxFileSize(MAX_LOG_FILE_SIZE);

        logger.addAppender(rfp);

        ConsoleAppender cAppender = new ConsoleAppender(pl);
        logger.addAppender(cAppender);
    }


    private static void configureDebug() {
        PatternLayout pl = new PatternLayout("%d{ISO8601} [%t] %p  %x - %m%n");
        ConsoleAppender cAppender = new ConsoleAppender(pl);
        logger.addAppender(cAppender);
    }


    public static void info(String msg) {
        logger.info("DripStat - " + msg);
    }

    public static void debug(String msg) {
        logger.debug("DripStat - " + msg);
    }

    public static void warn(String msg) {
        logger.warn("DripStat - " + msg);
    }

    public static void warn(String msg, Throwable e) {
        logger.warn("DripStat - " + msg, e);
    }

    /**
     * Writes straight to standard output, bypassing the logger's level and appenders.
     */
    public static void printBig(String msg) {
        System.out.println("############################################");
        System.out.println("DRIPSTAT - ########################## " + msg);
        System.out.println("############################################");
    }

    public static void exception(Throwable e) {
        logger.error(e.getMessage(), e);
    }

}
