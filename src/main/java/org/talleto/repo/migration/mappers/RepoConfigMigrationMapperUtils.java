/*
 * Flattens repository descriptors into plain maps and a new DbRepositoryConfig row. The base and
 * security builders return Object-valued maps, with the Xray settings nested as a map of their
 * own. The package-type builders write String-valued maps, so booleans and numbers are stored as
 * their text form through String.valueOf. createDbRepoConfig only wraps an already-encoded byte
 * blob together with the key, type names and timestamps. All methods are static and stateless, so
 * there is no shared state and no required call order.
 */
package org.talleto.repo.migration.mappers;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.talleto.descriptor.repo.ExternalDependenciesConfig;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.RepositoryConfigSource;
import org.talleto.descriptor.repo.XrayRepoConfigDescriptor;
import org.talleto.repo.RepoDetailsType;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.util.PackageTypeConfigFields;

@UtilityClass
public class RepoConfigMigrationMapperUtils {

    /**
     * Builds the base configuration map from a repository descriptor
     *
     * @param descriptor The repository descriptor
     * @return Map containing the base configuration properties
     */
    @Nonnull
    public static Map<String, Object> buildBaseConfig(@Nonnull RepoDescriptor descriptor) {
        // HashMap accepts null values, so description, notes and both patterns are always present
        // as keys, even when the descriptor returns null for them.
        Map<String, Object> baseConfig = new HashMap<>();
        baseConfig.put("description", descriptor.getDescription());
        baseConfig.put("notes", descriptor.getNotes());
        // The layout is stored by its name, as a reference rather than the layout object. The
        // repoLayoutRef key is left out entirely when no layout is set.
        if (descriptor.getRepoLayout() != null) {
            baseConfig.put("repoLayoutRef", descriptor.getRepoLayout().getName());
        }
        baseConfig.put("includesPattern", descriptor.getIncludesPattern());
        baseConfig.put("excludesPattern", descriptor.getExcludesPattern());
        return baseConfig;
    }

    /**
     * Builds the security configuration map from a repository descriptor
     *
     * @param descriptor The repository descriptor
     * @return Map containing the security configuration properties
     */
    @Nonnull
    public static Map<String, Object> buildSecurityConfig(@Nonnull RealRepoDescriptor descriptor) {
        Map<String, Object> securityConfig = new HashMap<>();

        // Xray settings go into a nested map under "xrayConfig", and that key is absent when the
        // descriptor has no Xray config.
        if (descriptor.getXrayConfig() != null) {
            Map<String, Object> xrayConfig = new HashMap<>();
            XrayRepoConfigDescriptor xrayConfigDescriptor = descriptor.getXrayConfig();
            xrayConfig.put("dataTtl", xrayConfigDescriptor.getDataTtl());
            xrayConfig.put("enabled", xrayConfigDescriptor.isEnabled());
            xrayConfig.put("xrayNotAvailableMode", xrayConfigDescriptor.getXrayNotAvailableMode());
            securityConfig.put("xrayConfig", xrayConfig);
        }

        // Key pairs are referenced by their key string, and each reference is written only when
        // its descriptor is set.
        if (descriptor.getPrimaryKeyPairDescriptor() != null) {
            securityConfig.put("primaryKeyPairRef", descriptor.getPrimaryKeyPairDescriptor().getKey());
        }
        if (descriptor.getSecondaryKeyPairDescriptor() != null) {
            securityConfig.put("secondaryKeyPairRef", descriptor.getSecondaryKeyPairDescriptor().getKey());
        }
        // The TTL is written unconditionally, unlike the optional references above.
        securityConfig.put("signedUrlTtl", descriptor.getSignedUrlTtl());
        return securityConfig;
    }

    /**
     * Add external dependencies config to the target config
     *
     * @param config               The target package type config
     * @param externalDependencies The external dependencies
     */
    public static void externalDependenciesToConfig(@Nonnull Map<String, String> config,
                                                   @Nullable ExternalDependenciesConfig externalDependencies) {
        // For a present config, the enabled flag becomes "true" or "false", and the patterns are
        // flattened into the caller's map under the "externalDependenciesPatterns" prefix by
        // entityToFlatMapKeys. The remote repo reference is added only when one is set.
        if (externalDependencies != null) {
            config.put("externalDependenciesEnabled", String.valueOf(externalDependencies.isEnabled()));
            RepositoryConfigSource.entityToFlatMapKeys(externalDependencies.getPatterns(), "externalDependenciesPatterns",
                    config);
            if (externalDependencies.getRemoteRepo() != null) {
                config.put("externalDependenciesRemoteRepoRef", externalDependencies.getRemoteRepo().getKey());
            }
        } else {
            // With no external dependencies, these keys are removed from the caller's map so that
            // values written earlier are not left behind.
            config.remove("externalDependenciesEnabled");
            config.remove("externalDependenciesPatterns");
            config.remove("externalDependenciesRemoteRepoRef");
        }
    }

    /**
     * Create a database repository configuration
     *
     * @param descriptor          The repository descriptor
     * @param repoDetailsType   The repository type
     * @param infoBlobFields The info blob content
     * @param timestamp           The creation timestamp
     * @return The database repository configuration
     */
    public static <E extends RepoDescriptor> DbRepositoryConfig createDbRepoConfig(E descriptor,
                                                                                   RepoDetailsType repoDetailsType,
                                                                                   byte[] infoBlobFields,
                                                                                   long timestamp) {
        // A new row starts at revision 1, and its created and modified times are both set to the
        // same timestamp.
        DbRepositoryConfig dbRepositoryConfig = new DbRepositoryConfig();

        dbRepositoryConfig.setKey(descriptor.getKey());
        dbRepositoryConfig.setCreated(timestamp);
        dbRepositoryConfig.setModified(timestamp);
        dbRepositoryConfig.setRevision(1L);
        // Two type columns are filled: the repo kind comes from repoDetailsType's lowercase name,
        // and the package type comes from the descriptor's RepoType string.
        dbRepositoryConfig.setType(repoDetailsType.typeNameLowercase());
        dbRepositoryConfig.setPackageType(descriptor.getType().getType());
        dbRepositoryConfig.setRepositoryInfoBlob(infoBlobFields);

        return dbRepositoryConfig;
    }

    /**
     * Branches are tested in order and the first match wins, so every descriptor gets at most one
     * package's settings. P2 is reached only through the Maven-group branch, where it adds
     * forceP2Authentication on top of the Maven flag. A type with no branch gets an empty map.
     */
    @Nonnull
    public static Map<String, String> buildLocalPackageTypeConfig(LocalRepoDescriptor descriptor) {
        Map<String, String> packageTypeConfig = new HashMap<>();
        if (descriptor.getType().isMavenGroup()) {
            packageTypeConfig.put("suppressPomConsistencyChecks", String.valueOf(descriptor.isSuppressPomConsistencyChecks()));
            if (RepoType.P2.equals(descriptor.getType())) {
                packageTypeConfig.put("forceP2Authentication", String.valueOf(descriptor.isForceP2Authentication()));
            }
        } else if (RepoType.Cargo.equals(descriptor.getType())) {
            packageTypeConfig.put("cargoAnonymousAccess", String.valueOf(descriptor.isCargoAnonymousAccess()));
            packageTypeConfig.put("cargoInternalIndex", String.valueOf(descriptor.isCargoInternalIndex()));
        } else if (RepoType.Composer.equals(descriptor.getType())) {
            packageTypeConfig.put("enableComposerV1Indexing", String.valueOf(descriptor.isEnableComposerV1Indexing()));
        } else if (RepoType.Debian.equals(descriptor.getType())) {
            packageTypeConfig.put("debianTrivialLayout", String.valueOf(descriptor.isDebianTrivialLayout()));
            packageTypeConfig.put("ddebSupported", String.valueOf(descriptor.isDdebSupported()));
            // Compression formats are flattened into the map under their own prefix instead of
            // being stored as a single value.
            RepositoryConfigSource.entityToFlatMapKeys(descriptor.getOptionalIndexCompressionFormats(),
                    "optionalIndexCompressionFormats", packageTypeConfig);
        } else if (descriptor.getType().isDockerGroup()) {
            packageTypeConfig.put("dockerTagRetention", String.valueOf(descriptor.getDockerTagRetention()));
            packageTypeConfig.put("dockerApiVersion", descriptor.getDockerApiVersion().toString());
            packageTypeConfig.put("blockPushingSchema1", String.valueOf(descriptor.isBlockPushingSchema1()));
            packageTypeConfig.put("maxUniqueTags", String.valueOf(descriptor.getMaxUniqueTags()));
        } else if (RepoType.NuGet.equals(descriptor.getType())) {
            packageTypeConfig.put("forceNugetAuthentication", String.valueOf(descriptor.isForceNugetAuthentication()));
        } else if (RepoType.YUM.equals(RepoType.fromType(descriptor.getType().getType()))) {
            packageTypeConfig.put("calculateYumMetadata", String.valueOf(descriptor.isCalculateYumMetadata()));
            packageTypeConfig.put("yumRootDepth", String.valueOf(descriptor.getYumRootDepth()));
            packageTypeConfig.put("enableFileListsIndexing", String.valueOf(descriptor.isEnableFileListsIndexing()));
            // Group file names are added only when present, so a null never turns into the text
            // "null".
            if (descriptor.getYumGroupFileNames() != null) {
                packageTypeConfig.put("yumGroupFileNames", String.valueOf(descriptor.getYumGroupFileNames()));
            }
        } else if (RepoType.Terraform.equals(descriptor.getType())) {
            packageTypeConfig.put("terraformType", descriptor.getTerraformType());
        } else if (RepoType.Conan.equals(descriptor.getType())) {
            packageTypeConfig.put("forceConanAuthentication", String.valueOf(descriptor.isForceConanAuthentication()));
        } else if (RepoType.TerraformBackend.equals(descriptor.getType())) {
            // Here the key comes from the PackageTypeConfigFields constant rather than a string
            // literal, so it stays in step with other code that reads the same field.
            packageTypeConfig.put(PackageTypeConfigFields.ENCRYPT_STATES.getKey(), String.valueOf(descriptor.isEncryptStates()));
        }
        return packageTypeConfig;
    }
}
