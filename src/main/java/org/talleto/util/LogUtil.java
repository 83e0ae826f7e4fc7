/*
 * Sends one message to an SLF4J logger at a level chosen at run time, picking the logger overload
 * by how many parameters were passed.
 */
package org.talleto.util;

import lombok.experimental.UtilityClass;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Logger re-utilization utility
 */
@UtilityClass
public final class LogUtil {

    /**
     * A null or empty params array uses the message-only overload, so placeholders print
     * literally. Exactly one param goes through the single-argument overload. Two or more pass the
     * whole array, where SLF4J treats a trailing Throwable as the exception. A null level makes
     * the switch throw NullPointerException.
     */
    public static void log(Logger logger, Level level, String message, Object ...params) {
        if (params != null && params.length == 1) {
            switch (level) {
                case INFO:
                    logger.info(message, params[0]);
                    break;
                case DEBUG:
                    logger.debug(message, params[0]);
                    break;
                case WARN:
                    logger.warn(message, params[0]);
                    break;
                case ERROR:
                    logger.error(message, params[0]);
                    break;
                case TRACE:
                    // TRACE is the last case, so it needs no break; any level not listed here logs
                    // nothing.
                    logger.trace(message, params[0]);
            }
        } else if (params != null && params.length > 1) {
            switch (level) {
                case INFO:
                    logger.info(message, params);
                    break;
                case DEBUG:
                    logger.debug(message, params);
                    break;
                case WARN:
                    logger.warn(message, params);
                    break;
                case ERROR:
                    logger.error(message, params);
                    break;
                case TRACE:
                    logger.trace(message, params);
            }
        } else {
            switch (level) {
                case INFO:
                    logger.info(message);
                    break;
                case DEBUG:
                    logger.debug(message);
                    break;
                case WARN:
                    logger.warn(message);
                    break;
                case ERROR:
                    logger.error(message);
                    break;
                case TRACE:
                    logger.trace(message);
            }
        }
    }
}
