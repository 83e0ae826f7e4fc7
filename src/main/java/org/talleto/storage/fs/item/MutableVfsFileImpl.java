/*
 * Holds a file opened for writing in a storage session, adding to the item state kept by
 * MutableVfsItemImpl the binary the file points to and a snapshot of its properties. setBinary
 * writes size and checksums into the info, and the checksum getters, length and getStream read
 * them back from there. originallyNew is fixed at construction, while the snapshot exists only
 * after markOriginalProperties has run.
 */
package org.talleto.storage.fs.item;

import java.io.InputStream;

import jakarta.annotation.Nullable;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.MutableFileInfo;
import org.talleto.md.Properties;
import org.talleto.md.PropertiesInfo;
import org.talleto.model.fs.FileAdditionalInfo;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.storage.fs.MutableVfsFile;

/**
 * A file opened for writing: besides the item changes, the binary it points to.
 */
public class MutableVfsFileImpl extends MutableVfsItemImpl<MutableFileInfo> implements MutableVfsFile {

    private final ArtifactoryBinaryService binaryService;
    /**
     * Set once from whether stored information was given; unlike isNew, it does not change when
     * the first write sets the id.
     */
    private final boolean originallyNew;
    private Properties markedOriginalProperties;

    public MutableVfsFileImpl(MutableFileInfo info, @Nullable MutableFileInfo originalInfo,
            @Nullable Properties originalProperties, ArtifactoryBinaryService binaryService) {
        super(info, originalInfo, originalProperties);
        this.binaryService = binaryService;
        this.originallyNew = originalInfo == null;
    }

    /**
     * Points the file to the binary. The client's declared sha1 and md5 are kept as the originals; a
     * missing one is taken from the content.
     */
    public void setBinary(BinaryElement binary, @Nullable String originalSha1, @Nullable String originalMd5) {
        info.setSize(binary.getLength());
        FileAdditionalInfo checksums = new FileAdditionalInfo();
        // Each ChecksumInfo pairs the declared value with the one from the binary, so a null
        // originalSha1 gives the binary's sha1 on both sides.
        checksums.addChecksumInfo(new ChecksumInfo(ChecksumType.sha1, originalSha1 != null ? originalSha1 : binary.getSha1(),
                binary.getSha1()));
        checksums.addChecksumInfo(new ChecksumInfo(ChecksumType.md5, originalMd5 != null ? originalMd5 : binary.getMd5(),
                binary.getMd5()));
        // No declared sha256 is taken, so both sides are the binary's sha2.
        checksums.addChecksumInfo(new ChecksumInfo(ChecksumType.sha256, binary.getSha2(), binary.getSha2()));
        ((FileInfoImpl) info).setAdditionalInfo(checksums);
    }

    @Override
    public boolean isOriginallyNew() {
        return originallyNew;
    }

    @Override
    public void markOriginalProperties() {
        // A separate map, so later puts and removals on the live properties do not reach it; a
        // second call replaces it with the current properties.
        markedOriginalProperties = new PropertiesImpl();
        markedOriginalProperties.putAll(getProperties());
    }

    @Override
    public boolean isOriginalPropertiesAvailable() {
        return markedOriginalProperties != null;
    }

    @Override
    public PropertiesInfo getOriginalProperties() {
        return markedOriginalProperties;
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
        // Looks the binary up by the checksums and size now in the info, so it follows the last
        // setBinary.
        return VfsFileImpl.open(binaryService, info);
    }

    @Override
    public long length() {
        return info.getSize();
    }
}
