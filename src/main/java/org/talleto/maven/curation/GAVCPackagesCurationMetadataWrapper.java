/*
 * Narrows the generic curation metadata wrapper to Maven Metadata. The constructor requires a
 * non-null Metadata, and getMetadata casts the stored object back to it.
 */
package org.talleto.maven.curation;

import lombok.NonNull;

import org.apache.maven.artifact.repository.metadata.Metadata;
import org.talleto.ph.curation.PackagesCurationMetadataWrapper;

public class GAVCPackagesCurationMetadataWrapper extends PackagesCurationMetadataWrapper {

    public GAVCPackagesCurationMetadataWrapper(@NonNull Metadata metadata) {
        super(metadata);
    }

    @Override
    @NonNull
    public Metadata getMetadata() {
        return (Metadata) super.getMetadata();
    }

}
