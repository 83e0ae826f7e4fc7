package org.talleto.repo.stream;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Concatenates a list of streams into a single stream
 * All Streams are closed in a lazy manner, as in are closed only when the streams that may be following them are actually read
 * Thread safety is not guaranteed, meaning, if you try to read the stream concurrently expect things to break
 */
@NotThreadSafe
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ConcatenatedStream {

    /**
     * Concat all streams created by the stream suppliers into one single stream
     */
    public static <T> Stream<T> of(Collection<Supplier<Stream<T>>> streamSuppliers) {
        // The same iterator backs the Iterable, so the returned stream can be traversed only once.
        // onClose closes whichever source stream is still open.
        ConcatenatedStreamIterator<T> iterator = new ConcatenatedStreamIterator<>(streamSuppliers.iterator());
        return StreamSupport.stream(((Iterable<T>) () -> iterator).spliterator(), false)
                .onClose(iterator::closeCurrentStream);
    }

    /**
     * Opens each supplier's stream only when the previous one is exhausted, so at most one source
     * stream is open at a time.
     */
    protected static class ConcatenatedStreamIterator<T> implements Iterator<T> {
        private final Iterator<Supplier<Stream<T>>> streamSuppliers;
        private Stream<T> currentStream;
        private Iterator<T> currentIterator;

        public ConcatenatedStreamIterator(Iterator<Supplier<Stream<T>>> streamSuppliers) {
            this.streamSuppliers = streamSuppliers;
        }

        @Override
        public boolean hasNext() {
            // Skips empty streams, closing each one before the next supplier is asked for its
            // stream.
            while((currentIterator == null || !currentIterator.hasNext()) && streamSuppliers.hasNext()) {
                closeCurrentStream();
                currentStream = streamSuppliers.next().get();
                currentIterator = currentStream.iterator();
            }
            // Once all suppliers are drained, this closes the last stream, so a fully read result
            // leaves nothing open.
            if(currentIterator == null || !currentIterator.hasNext()) {
                closeCurrentStream();
            }

            return currentIterator != null && currentIterator.hasNext();
        }

        @Override
        public T next() {
            if(!hasNext()) {
                throw new NoSuchElementException();
            }
            return currentIterator.next();
        }

        void closeCurrentStream() {
            if(currentStream != null) {
                currentStream.close();
                currentStream = null;
                currentIterator = null;
            }
        }
    }
}
