// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc.exception;

/**
 * The heavy query cache could not serve a value: its table failed, the entry lock timed out, or the
 * computation failed.
 */
public class HeavyQueryCacheException extends RuntimeException {

    public HeavyQueryCacheException(String message) {
        super(message);
    }

    public HeavyQueryCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
