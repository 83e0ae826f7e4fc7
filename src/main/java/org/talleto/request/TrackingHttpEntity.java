/*
 * Hands out a stream or writes the body through the wrapped entity, and every way the body can end
 * (end of stream, close, a finished or failed writeTo, or a missing body) leads to finish. The
 * done flag is shared by all these paths, so the callback runs at most once per entity. An
 * exception thrown by the callback is logged and never reaches the reader or writer.
 */
package org.talleto.request;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps a response entity and runs a callback once, when its content has been fully read or its
 * stream closed (whichever comes first), e.g. to measure the whole transfer time.
 */
@Slf4j
public class TrackingHttpEntity extends HttpEntityWrapper {

    private final Runnable onDone;
    /**
     * Set by compareAndSet in finish, so reading to -1 and then closing, or two threads finishing
     * at once, still runs onDone only once.
     */
    private final AtomicBoolean done = new AtomicBoolean();

    public TrackingHttpEntity(HttpEntity wrapped, Runnable onDone) {
        super(wrapped);
        this.onDone = onDone;
    }

    @Override
    public InputStream getContent() throws IOException {
        InputStream content = super.getContent();
        // With no body there is nothing to watch, so the transfer counts as done at once.
        if (content == null) {
            finish();
            return null;
        }
        return new FilterInputStream(content) {
            @Override
            public int read() throws IOException {
                int read = super.read();
                // Only -1 (end of stream) marks completion; a read that returns 0 bytes does not.
                if (read < 0) {
                    finish();
                }
                return read;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int read = super.read(b, off, len);
                if (read < 0) {
                    finish();
                }
                return read;
            }

            @Override
            public void close() throws IOException {
                // The finally still reports the end when closing the underlying stream throws.
                try {
                    super.close();
                } finally {
                    finish();
                }
            }
        };
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        // The finally reports the end even when the write fails partway.
        try {
            super.writeTo(outStream);
        } finally {
            finish();
        }
    }

    private void finish() {
        if (done.compareAndSet(false, true)) {
            try {
                onDone.run();
            } catch (RuntimeException e) {
                log.warn("Failed to report the end of a remote response: {}", e.getMessage());
                log.debug("", e);
            }
        }
    }
}
