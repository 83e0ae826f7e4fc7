// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Streams over collections that may be null.
 */
public final class StreamSupportUtils {

    private StreamSupportUtils() {
    }

    /**
     * A stream of the elements, empty for null.
     */
    public static <T> Stream<T> stream(Iterable<T> iterable) {
        return iterable == null ? Stream.empty() : StreamSupport.stream(iterable.spliterator(), false);
    }
}
