package org.talleto.aql.result;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import jakarta.annotation.Nullable;

/**
 * The rows of a query read one at a time from an open database result. Must be closed.
 *
 * @param <T> the row type of the query's domain
 */
public interface AqlLazyResult<T> extends AutoCloseable {

    /**
     * @return the next row as field name ({@link org.talleto.aql.model.AqlPhysicalFieldEnum#getName()})
     * to value, null after the last row
     */
    @Nullable
    Map<String, Object> nextRawRow();

    /**
     * @return the raw row as a row of the query's domain
     */
    T toRow(Map<String, Object> rawRow);

    /**
     * @return the remaining rows as a stream; a row that fails to read is handed to onError and
     * comes out as null
     */
    default Stream<T> asStream(Consumer<Exception> onError) {
        Iterator<T> iterator = new Iterator<>() {
            private Map<String, Object> next;
            private boolean done;

            @Override
            public boolean hasNext() {
                if (next == null && !done) {
                    next = nextRawRow();
                    done = next == null;
                }
                return next != null;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Map<String, Object> raw = next;
                next = null;
                try {
                    return toRow(raw);
                } catch (Exception e) {
                    onError.accept(e);
                    return null;
                }
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false)
                .onClose(this::close);
    }

    /**
     * Releases the database result.
     */
    @Override
    void close();
}
