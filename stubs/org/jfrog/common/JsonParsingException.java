// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common;

/**
 * JSON could not be read or written.
 */
public class JsonParsingException extends RuntimeException {

    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
