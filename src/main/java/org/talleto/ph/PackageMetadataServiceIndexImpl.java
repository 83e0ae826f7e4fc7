/*
 * Converts a package artifact and its properties into the storage layer's file info and property
 * set, then passes both to the metadata-service indexer. indexPackageAsync builds the file info
 * with mapToFileInfo and merges the artifact's own properties with the extra ones into a new
 * multimap. It converts that multimap with mapToArtifactoryProperties and delegates to the
 * injected handler, which the setter must supply before the first call.
 */
package org.talleto.ph;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.service.PackageMetadataServiceIndexHandler;

import java.util.Objects;

import lombok.NonNull;

import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.md.Properties;
import org.talleto.metadata.service.indexer.MetadataServiceIndexHandler;
import org.talleto.model.fs.FileAdditionalInfo;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PackageMetadataServiceIndexImpl implements PackageMetadataServiceIndexHandler {
    /**
     * Set only through setMetadataServiceIndexHandler; it stays null until the container calls
     * that setter.
     */
    private MetadataServiceIndexHandler metadataServiceIndexHandler;

    @NonNull
    static Properties mapToArtifactoryProperties(@NonNull Multimap<String, String> properties) {
        // Builds a new PropertiesImpl and adds every key/value pair of the input to it, duplicate
        // values under one key included.
        Properties artProperties = new PropertiesImpl();
        artProperties.putAll(properties);
        return artProperties;
    }

    @NonNull
    static FileInfoImpl mapToFileInfo(@NonNull PackageArtifact packageArtifact) {
        // Repo key and path together form the repo path, and the artifact id becomes the file
        // info's id.
        RepoPath repoPath = RepoPathFactory.create(packageArtifact.getRepoKey(), packageArtifact.getPath());
        FileInfoImpl fileInfo = new FileInfoImpl(repoPath, packageArtifact.getId());
        fileInfo.setSize(packageArtifact.getLength());
        FileAdditionalInfo fileAdditionalInfo = new FileAdditionalInfo();
        // The same artifact value is passed for both checksum arguments of each ChecksumInfo; the
        // sha256 entry is filled from getSha2.
        fileAdditionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.md5, packageArtifact.getMd5(), packageArtifact.getMd5()));
        fileAdditionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.sha1, packageArtifact.getSha1(), packageArtifact.getSha1()));
        fileAdditionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.sha256, packageArtifact.getSha2(), packageArtifact.getSha2()));
        fileInfo.setAdditionalInfo(fileAdditionalInfo);

        fileInfo.setCreated(packageArtifact.getCreated());
        fileInfo.setModifiedBy(packageArtifact.getModifiedBy());
        fileInfo.setCreatedBy(packageArtifact.getCreatedBy());
        fileInfo.setLastModified(packageArtifact.getLastModified());

        return fileInfo;
    }

    @Override
    public void indexPackageAsync(PackageArtifact packageArtifact, Multimap<String, String> properties) {
        FileInfoImpl fileInfo = mapToFileInfo(packageArtifact);
        // Starts from a copy of the artifact's own properties, so adding the extra ones leaves the
        // artifact's map as it was. ArrayListMultimap keeps every value, so "a"->"1" on the
        // artifact plus "a"->"2" passed in gives "a" two values.
        Multimap<String, String> multiMap = ArrayListMultimap.create(packageArtifact.getProperties());
        multiMap.putAll(properties);
        Properties artProperties = mapToArtifactoryProperties(multiMap);
        metadataServiceIndexHandler.indexPackageAsync(fileInfo, artProperties);
    }

    @Autowired
    public void setMetadataServiceIndexHandler(MetadataServiceIndexHandler metadataServiceIndexHandler) {
        this.metadataServiceIndexHandler = metadataServiceIndexHandler;
    }
}
