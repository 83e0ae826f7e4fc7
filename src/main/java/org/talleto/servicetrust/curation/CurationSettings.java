/*
 * Immutable curation configuration record, built through a Lombok builder or read from JSON, whose
 * compact constructor routes the forced package set through ForceCVSPackagesParser.emptyIfNull
 * before the record is stored.
 */
package org.talleto.servicetrust.curation;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

import lombok.Builder;

import org.talleto.addon.curation.ForceCVSPackagesDeserializer;
import org.talleto.addon.curation.ForceCVSPackagesParser;
import org.talleto.common.repo.PackageType;
import org.talleto.servicetrust.ServiceTrustToken;

/**
 * toBuilder lets a caller copy an existing instance and change only selected fields.
 */
@Builder(toBuilder = true)
public record CurationSettings(
        String jfrogCurationNamespace,
        ServiceTrustToken jfrogServiceTrustToken,
        boolean enabled,
        boolean blockDownloadEnabled,
        boolean indexVersionsCompliantEnabled,
        boolean allowDownloadWhenUnavailable,
        @JsonDeserialize(using = ForceCVSPackagesDeserializer.class) Set<PackageType> forceCVSPackages
) {

    public CurationSettings {
        // If json mapping returns null, assign emptySet
        forceCVSPackages = ForceCVSPackagesParser.emptyIfNull(forceCVSPackages);
    }

    /**
     * The accessor is declared explicitly so the custom deserializer annotation sits on the
     * accessor method as well as on the record component.
     */
    @JsonDeserialize(using = ForceCVSPackagesDeserializer.class)
    public Set<PackageType> forceCVSPackages() {
        return this.forceCVSPackages;
    }
}
