/*
 * Wraps one metadata object of any type; Lombok's generated constructor rejects null.
 */
package org.talleto.ph.curation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

@AllArgsConstructor
public class PackagesCurationMetadataWrapper {
    @NonNull
    @Getter
    Object metadata;
}
