package org.talleto.sapi.fs;

import java.io.InputStream;

import org.talleto.fs.FileInfo;

/**
 * A stored file: its checksums, length and content.
 */
public interface VfsFile<T extends FileInfo> extends VfsItem<T> {

    String getSha1();

    String getSha2();

    String getMd5();

    /**
     * @return a new stream on the content; the caller closes it
     */
    InputStream getStream();

    /**
     * @return the content length in bytes
     */
    long length();
}
