// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.exceptions;

/**
 * The binary store does not hold the requested binary.
 */
public class BinaryNotFoundException extends RuntimeException {

    public BinaryNotFoundException(String message) {
        super(message);
    }
}
