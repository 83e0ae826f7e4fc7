package org.talleto.storage.io;

import java.io.IOException;
import java.io.InputStream;

import org.talleto.sapi.fs.VfsFile;

/**
 * Opens a fresh stream on some content each time it is asked; the caller closes each stream.
 */
@FunctionalInterface
public interface InputStreamSupplier {

    InputStream get() throws IOException;

    /**
     * @return a supplier that opens the content of the given stored file
     */
    static InputStreamSupplier of(VfsFile<?> file) {
        return file::getStream;
    }
}
