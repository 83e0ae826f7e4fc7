/*
 * Holds a gem's compact index lines in the base wrapper's metadata slot, together with the package
 * name set while building the request; getMetadataLines casts that slot back to a string list.
 */
package org.talleto.curation.gems;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.talleto.ph.curation.PackagesCurationMetadataWrapper;

public class GemsPackagesCurationMetadataWrapper extends PackagesCurationMetadataWrapper {

    @Getter
    @Setter
    private String packageName;

    public GemsPackagesCurationMetadataWrapper(@NonNull List<String> metadataLines) {
        super(metadataLines);
    }

    @NonNull
    public List<String> getMetadataLines() {
        return (List<String>) super.getMetadata();
    }
}
