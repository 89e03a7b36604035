package com.fennera.core.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands every message on to SLF4J, which the game ships. Messages take {} placeholders, and a
 * trailing Throwable among the arguments is logged with its stack trace.
 */
public final class AppLogger {
    private final Logger logger;

    private AppLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Each call builds a new wrapper around the SLF4J logger named after the owner class.
     */
    public static AppLogger get(Class<?> owner) {
        return new AppLogger(LoggerFactory.getLogger(owner));
    }

    public void info(String message, Object... arguments) {
        logger.info(message, arguments);
    }

    /**
     * SLF4J calls this level warn; only the method name differs.
     */
    public void warning(String message, Object... arguments) {
        logger.warn(message, arguments);
    }

    public void error(String message, Object... arguments) {
        logger.error(message, arguments);
    }
}
