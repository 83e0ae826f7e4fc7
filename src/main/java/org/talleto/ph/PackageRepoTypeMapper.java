/*
 * Turns a repository type into a package type. Excluded repo types and type strings with no
 * matching PackageType constant both give null instead of an exception.
 */
package org.talleto.ph;

import jakarta.annotation.Nullable;

import java.util.EnumSet;

import lombok.experimental.UtilityClass;

import org.talleto.common.repo.PackageType;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;

@UtilityClass
public final class PackageRepoTypeMapper {

    static final EnumSet<RepoType> EXCLUDED_REPO_TYPES = EnumSet.of(RepoType.Distribution);

    @Nullable
    static PackageType packageType(RepoConfig repoConfig) {
        return packageType(repoConfig.getPackageType());
    }

    @Nullable
    static PackageType packageType(RepoType repoType) {
        if (EXCLUDED_REPO_TYPES.contains(repoType)) {
            return null;
        }
        // The type text is upper-cased before lookup, so 'cargo' is tried as the constant name
        // 'CARGO'.
        var packageTypeTxt = repoType.getType().toUpperCase();
        try {
            return PackageType.valueOf(packageTypeTxt);
        } catch (IllegalArgumentException __) {
            return null;
        }
    }
}
