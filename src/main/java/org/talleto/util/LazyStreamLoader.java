/*
 * Opens its wrapped InputStream through a provider only on the first read, skip, available,
 * transfer or range check, and then delegates each call to that stream. The stream is kept in a
 * field after it opens, so the provider is asked again only if it threw or returned null. Closing
 * before any use does nothing and does not open the stream.
 */
package org.talleto.util;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jfrog.storage.binstore.ifc.SkippableInputStream;

/**
 * A loader will be executed on first stream operation
 */
public class LazyStreamLoader extends InputStream {

    private final StreamProvider streamProvider;
    /**
     * Null until the first delegated operation; after that it is the single stream that all
     * operations share.
     */
    private InputStream stream;

    public LazyStreamLoader(StreamProvider streamProvider) {
        this.streamProvider = streamProvider;
    }

    /**
     * There is no synchronization, so concurrent first calls could each ask the provider for a
     * stream.
     */
    private InputStream getStreamInternal() throws IOException {
        if (stream == null) {
            stream = streamProvider.getStream();
        }
        return stream;
    }

    @Override
    public int read() throws IOException {
        return getStreamInternal().read();
    }

    @Override
    public int read(@Nonnull byte[] data) throws IOException {
        return getStreamInternal().read(data);
    }

    @Override
    public int read(@Nonnull byte[] data, int off, int len) throws IOException {
        return getStreamInternal().read(data, off, len);
    }

    @Override
    public void close() throws IOException {
        // The null check keeps close from opening a stream just to close it.
        if (stream != null) {
            getStreamInternal().close();
        }
    }

    @Override
    public byte[] readAllBytes() throws IOException {
        return getStreamInternal().readAllBytes();
    }

    @Override
    public byte[] readNBytes(int len) throws IOException {
        return getStreamInternal().readNBytes(len);
    }

    @Override
    public int readNBytes(byte[] b, int off, int len) throws IOException {
        return getStreamInternal().readNBytes(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return getStreamInternal().skip(n);
    }

    @Override
    public void skipNBytes(long n) throws IOException {
        getStreamInternal().skipNBytes(n);
    }

    @Override
    public int available() throws IOException {
        return getStreamInternal().available();
    }

    @Override
    public long transferTo(OutputStream out) throws IOException {
        return getStreamInternal().transferTo(out);
    }

    /**
     * This opens the stream if it is not open yet. Both getStreamInternal calls return the same
     * cached stream, so the cast applies to the instance that was checked.
     */
    public boolean isRangeAware() throws IOException {
        return getStreamInternal() instanceof SkippableInputStream
                && ((SkippableInputStream) getStreamInternal()).isRangedStream();
    }

    /**
     * Supplies the real stream on demand; an IOException it throws reaches the stream operation
     * that triggered it.
     */
    public interface StreamProvider {
        InputStream getStream() throws IOException;
    }
}
