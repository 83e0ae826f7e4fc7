package org.talleto.common.status;

import org.slf4j.Logger;

/**
 * A status holder that an operation (or an interceptor taking part in it) writes its outcome to.
 * Each call records an entry and logs its message with the given logger.
 */
public interface MutableStatusHolder extends StatusHolder {

    void debug(String message, Logger logger);

    void status(String message, Logger logger);

    void status(String message, int statusCode, Logger logger);

    void warn(String message, Logger logger);

    void warn(String message, Throwable throwable, Logger logger);

    void warn(String message, int statusCode, Logger logger);

    void warn(String message, int statusCode, Throwable throwable, Logger logger);

    void error(String message, Logger logger);

    void error(String message, Throwable throwable, Logger logger);

    void error(String message, int statusCode, Logger logger);

    void error(String message, int statusCode, Throwable throwable, Logger logger);
}
