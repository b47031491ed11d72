/*
 * Builds one shared Logback context from the logback-sdk.xml classpath resource and hands out
 * SLF4J loggers from it, kept apart from the application's default Logback context. The static
 * initializer creates the context before the class's own logger is taken from it, and both
 * getLogger overloads call the lazy initializer first. setLoggingLevel later changes only the
 * loggers named in Constants.SDK_INTERNAL_LOGGERS within this same context.
 */
package com.browserstack.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.Appender;

import com.browserstack.config.Constants;

import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;

public class BrowserstackLoggerFactory {
    /**
     * This initializer calls getLoggerContext while loggerContext is still null, so the context is
     * built during class initialization; the logger on the next line depends on this order.
     */
    private static LoggerContext loggerContext = getLoggerContext();
    private static Logger logger = loggerContext.getLogger(BrowserstackLoggerFactory.class);

    /**
     * Double-checked creation: the context is stored in the field only after configureByResource
     * returns, and the root logger is set to INFO when one of its appenders is named "console".
     * Any Throwable during setup is caught here, so this method never throws.
     */
    private static LoggerContext getLoggerContext() {
        if (loggerContext == null) {
            synchronized (BrowserstackLoggerFactory.class) {
                if (loggerContext == null) {
                    try {
                        LoggerContext lc = new LoggerContext();
                        ClassLoader classLoader = BrowserstackLoggerFactory.class.getClassLoader();
                        URL url = classLoader.getResource("logback-sdk.xml");
                        ContextInitializer logbackConfigurator = new ContextInitializer(lc);
                        logbackConfigurator.configureByResource(url);
                        loggerContext = lc;
                        ch.qos.logback.classic.Logger rootLogger = lc.getLogger(Logger.ROOT_LOGGER_NAME);
                        if (rootLogger.iteratorForAppenders() != null) {
                            Iterator<Appender<ILoggingEvent>> appenders = rootLogger.iteratorForAppenders();
                            while (appenders.hasNext()) {
                                Appender<ILoggingEvent> appender = appenders.next();
                                if (appender.getName().equals("console")) {
                                    rootLogger.setLevel(Level.INFO);
                                }
                            }
                        }
                    } catch (Throwable e) {
                       
                    }
                }
            }
        }
        return loggerContext;
    }


    public static Logger getLogger(String name) {
        getLoggerContext();
        return loggerContext.getLogger(name);
    }

    public static Logger getLogger(Class clazz) {
        getLoggerContext();
        return loggerContext.getLogger(clazz);
    }

    /**
     * Set the level of the SDK's internal loggers based on the logging level string
     * passed in
     * @param loggingLevel the string equivalent of the logging level
     */
    public static void setLoggingLevel(String loggingLevel) {
        try {
            Level level;
            // Matching is exact and case-sensitive: "debug" gives DEBUG, while "DEBUG", "info" or
            // any unknown string falls to INFO. A null argument makes the switch throw
            // NullPointerException, which the outer catch logs.
            switch (loggingLevel) {
                case "trace":
                    level = Level.TRACE;
                    break;
                case "debug":
                    level = Level.DEBUG;
                    break;
                case "warn":
                    level = Level.WARN;
                    break;
                case "error":
                    level = Level.ERROR;
                    break;
                default:
                    // case "info"
                    level = Level.INFO;  // Set info level for any other values.
            }
    
            if (loggerContext instanceof LoggerContext) {
                // Each listed internal logger is fetched from the shared context and set to the
                // same level; loggers outside that list keep their configured levels.
                Arrays.asList(Constants.SDK_INTERNAL_LOGGERS).forEach(sdkInternalLogger -> {
                    ch.qos.logback.classic.Logger log = loggerContext.getLogger(sdkInternalLogger);
                    log.setLevel(level);
                    logger.debug("Log Level set to {}", log.getLevel());
                });
            }
        } catch (Throwable e) {
            logger.error(String.format("Set Log Level to Debug failed - %s", e));
        }
    }

}
