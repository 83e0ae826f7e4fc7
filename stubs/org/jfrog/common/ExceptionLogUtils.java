// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common;

import org.slf4j.Logger;

/**
 * Logs a failure's message at warn or error level, and its stack trace only at debug level.
 */
public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    public static void debugOrWarn(Logger log, String message, Throwable e) {
        log.warn("{}: {}", message, e == null ? null : e.getMessage());
        log.debug(message, e);
    }

    public static void debugOrError(Logger log, String message, Throwable e) {
        log.error("{}: {}", message, e == null ? null : e.getMessage());
        log.debug(message, e);
    }
}
