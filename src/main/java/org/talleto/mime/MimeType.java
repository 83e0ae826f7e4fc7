/*
 * Holds one content type string exactly as given; getType and toString both return it, so printing
 * a MimeType shows the bare type.
 */
package org.talleto.mime;

/**
 * A content type, such as "application/java-archive".
 */
public class MimeType {

    private final String type;

    public MimeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type;
    }
}
