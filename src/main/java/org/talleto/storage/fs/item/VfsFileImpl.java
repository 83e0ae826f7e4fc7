/*
 * Presents a stored file read-only: checksums and size come straight from its info, and getStream
 * asks the binary service for the binary matching them. The static open helper is also used by
 * MutableVfsFileImpl, so both read content the same way.
 */
package org.talleto.storage.fs.item;

import java.io.InputStream;
import java.util.Map;
import java.util.function.Supplier;

import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.talleto.fs.FileInfo;
import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.sh.acl.ArtifactoryBinaryService;

/**
 * A stored file, read-only; its content comes from the binary store.
 */
public class VfsFileImpl extends VfsItemImpl<FileInfo> implements VfsFile<FileInfo> {

    private final ArtifactoryBinaryService binaryService;

    public VfsFileImpl(FileInfo info, Supplier<Properties> propertiesLoader, ArtifactoryBinaryService binaryService) {
        super(info, propertiesLoader);
        this.binaryService = binaryService;
    }

    static InputStream open(ArtifactoryBinaryService binaryService, FileInfo info) {
        // The binary is identified by the info's sha1, sha2, md5 and size, with an empty map as
        // the last argument.
        return binaryService.getBinary(new BinaryElementImpl(info.getSha1(), info.getSha2(), info.getMd5(),
                info.getSize(), Map.of()));
    }

    @Override
    public String getSha1() {
        return info.getSha1();
    }

    @Override
    public String getSha2() {
        return info.getSha2();
    }

    @Override
    public String getMd5() {
        return info.getMd5();
    }

    @Override
    public InputStream getStream() {
        return open(binaryService, info);
    }

    @Override
    public long length() {
        return info.getSize();
    }
}
