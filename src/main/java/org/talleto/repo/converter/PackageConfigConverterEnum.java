/*
 * Holds package-config converters grouped by model version. getRelevantConverters walks the enum
 * constants in declaration order and gathers the converters of every constant whose version is
 * newer than the caller's, so the result is ordered oldest step first.
 */
package org.talleto.repo.converter;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public enum PackageConfigConverterEnum {
    ;

    /**
     * Version a constant's converters migrate to; compared against the config's current model
     * version.
     */
    private long version;
    private final PackagesConverter[] packagesConverters;

    PackageConfigConverterEnum(long version, PackagesConverter... packagesConverters) {
        this.version = version;
        this.packagesConverters = packagesConverters;
    }


    public static List<PackagesConverter> getRelevantConverters(long fromVersion) {
        List<PackagesConverter> converters = Lists.newArrayList();
        for (PackageConfigConverterEnum converterVersion : PackageConfigConverterEnum.values()) {
            // Strictly greater, so a config already at version N skips the steps registered under
            // N. For example, fromVersion 1 keeps only constants with version 2 or above.
            if (converterVersion.version > fromVersion) {
                converters.addAll(Arrays.asList(converterVersion.getPackagesConverters()));
            }
        }

        return converters;
    }

    public PackagesConverter[] getPackagesConverters() {
        return packagesConverters;
    }
}
