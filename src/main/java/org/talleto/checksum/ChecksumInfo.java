package org.talleto.checksum;

import java.util.Objects;

/**
 * One checksum of a file: the value the client declared (original) and the value computed from
 * the stored content (actual).
 */
public class ChecksumInfo {

    private final ChecksumType type;
    private final String original;
    private final String actual;

    public ChecksumInfo(ChecksumType type, String original, String actual) {
        this.type = type;
        this.original = original;
        this.actual = actual;
    }

    public ChecksumType getType() {
        return type;
    }

    public String getOriginal() {
        return original;
    }

    public String getActual() {
        return actual;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChecksumInfo that)) {
            return false;
        }
        return type == that.type && Objects.equals(original, that.original) && Objects.equals(actual, that.actual);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, original, actual);
    }

    @Override
    public String toString() {
        return type + "{original='" + original + "', actual='" + actual + "'}";
    }
}
