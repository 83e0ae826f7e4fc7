// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;

/**
 * A binary element from its checksums, length and headers (header name to value).
 */
public class BinaryElementImpl implements BinaryElement {

    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final Map<String, String> headers;

    public BinaryElementImpl(String sha1, String sha2, String md5, long length, Map<String, String> headers) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    @Override
    public String getSha1() {
        return sha1;
    }

    @Override
    public String getSha2() {
        return sha2;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void addHeader(BinaryElementHeaders header, String value) {
        headers.put(header.getHeaderName(), value);
    }

    @Override
    public String toString() {
        return "BinaryElement{sha1=" + sha1 + ", sha2=" + sha2 + ", length=" + length + "}";
    }
}
