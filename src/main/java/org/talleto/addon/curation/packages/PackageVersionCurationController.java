/*
 * Defines how a package format curates version metadata: the origin model is read from a stream,
 * turned into a curation request, rebuilt from the curation response, and written back out as a
 * stream.
 */
package org.talleto.addon.curation.packages;

import com.jfrog.ph.acl.exception.PackageBlockedByCurationException;
import com.jfrog.ph.acl.exception.PackageCurationException;
import com.jfrog.ph.acl.model.PackageDownloadContext;
import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;

import java.io.InputStream;

import org.talleto.ph.curation.PackagesCurationMetadataWrapper;

public interface PackageVersionCurationController<T extends PackagesCurationMetadataWrapper> {
    String JFROG_CURATED_FOLDER = ".jfrog/curated/";

    CurationRequest createMetadataCurationRequest(T metadataModel, String responseActual, String version) throws PackageCurationException;

    T getCuratedMetadataModel(CurationResponse curationResponse, T metadataModel) throws PackageCurationException;

    T getMetadataModelOrigin(InputStream metadata) throws PackageCurationException;

    InputStream toInputStream(T metadataModel) throws PackageCurationException;

    boolean shouldCheckForCuration(String path);

    /**
     * Prefixes the download path with the curated folder without adding a separator, so
     * foo/1.0.json becomes .jfrog/curated/foo/1.0.json, while a path with a leading slash would
     * produce a double slash.
     */
    default String getCuratedFilePath(PackageDownloadContext context) {
        String originalPath = context.getPath();
        return JFROG_CURATED_FOLDER + originalPath;
    }

    /**
     * Always throws, giving implementations one overridable point for signalling a block.
     */
    default void throwPackageBlockedByCurationException(String message) throws PackageBlockedByCurationException {
        throw new PackageBlockedByCurationException(message);
    }
}
