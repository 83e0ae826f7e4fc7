// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.ifc.model;

import java.util.Map;

/**
 * A binary as the binary store knows it: its checksums, length and the headers that go with a request
 * for it.
 */
public interface BinaryElement {

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    /**
     * Header name to value.
     */
    Map<String, String> getHeaders();

    void addHeader(BinaryElementHeaders header, String value);
}
