// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.ifc;

/**
 * A binary stream that may serve a byte range of the binary.
 */
public interface SkippableInputStream {

    /**
     * True when the stream serves only the requested range of the binary.
     */
    boolean isRangedStream();
}
