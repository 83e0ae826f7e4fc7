package org.talleto.resource;

import java.io.Closeable;
import java.io.InputStream;

/**
 * An open stream of a resource's content and its size; closing the handle releases the stream
 * and whatever backs it (a file, a remote connection).
 */
public interface ResourceStreamHandle extends Closeable {

    InputStream getInputStream();

    /**
     * @return the content length in bytes, or -1 when unknown
     */
    long getSize();

    @Override
    void close();
}
