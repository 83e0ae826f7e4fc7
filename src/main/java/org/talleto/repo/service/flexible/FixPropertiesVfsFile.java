/*
 * Presents a wrapped item as a VfsFile: file info, checksums, stream and length are read from the
 * wrapped item on each call, while properties come from the instance given to the constructor. The
 * wrapped item must itself be a VfsFile, or these calls fail with ClassCastException.
 */
package org.talleto.repo.service.flexible;

import java.io.InputStream;

import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sapi.fs.VfsItem;

public class FixPropertiesVfsFile extends FixPropertiesVfsItem<FileInfo> implements VfsFile<FileInfo> {
    public FixPropertiesVfsFile(VfsItem<?> vfsFile, Properties properties) {
        super(vfsFile, properties);
    }

    @Override
    public FileInfo getInfo() {
        return ((VfsFile<FileInfo>) vfsItem).getInfo();
    }

    @Override
    public String getSha1() {
        return ((VfsFile<?>) vfsItem).getSha1();
    }

    @Override
    public String getSha2() {
        return ((VfsFile<?>) vfsItem).getSha2();
    }

    @Override
    public String getMd5() {
        return ((VfsFile<?>) vfsItem).getMd5();
    }

    @Override
    public InputStream getStream() {
        return ((VfsFile<?>) vfsItem).getStream();
    }

    @Override
    public long length() {
        return ((VfsFile<?>) vfsItem).length();
    }
}
