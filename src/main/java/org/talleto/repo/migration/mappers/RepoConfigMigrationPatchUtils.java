/*
 * Applies partial update maps, where each key names a setting and the value is its new raw value,
 * onto existing model objects and package-type string maps. Each method walks the incoming
 * entries, acts only on keys it knows, and ignores the rest. References to layouts, key pairs and
 * property sets are first checked against the CentralConfigDescriptor, and unknown names are
 * skipped with a debug log instead of failing. In the base, security and local package-type
 * methods, a value of the wrong Java type raises a ClassCastException, which is rethrown as an
 * IllegalArgumentException naming the key. Federation members are collected from one of three
 * possible locations and replace the current member list.
 */
package org.talleto.repo.migration.mappers;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.RepositoriesGeneralConfigDescriptor;
import org.talleto.descriptor.repo.RepositoryConfigSource;
import org.talleto.model.BaseConfig;
import org.talleto.model.RealRepoConfigType;
import org.talleto.model.RepoConfig;
import org.talleto.model.SecurityConfig;
import org.talleto.model.XrayRepoConfig;
import org.talleto.repo.CdnRedirectRepoConfig;
import org.talleto.repo.DownloadRedirectRepoConfig;
import org.talleto.repo.federated.FederatedMember;
import org.talleto.util.PackageTypeConfigFields;

@Slf4j
@UtilityClass
public class RepoConfigMigrationPatchUtils {


    /**
     * Mutates baseConfig in place. Text fields go through customValueOf, so a null value is stored
     * as an empty string.
     */
    public static void buildBaseConfig(@Nonnull BaseConfig baseConfig, Map<String, Object> newValues, CentralConfigDescriptor descriptor) {
        for (Map.Entry<String, Object> newValue : newValues.entrySet()) {
            try {
                switch (newValue.getKey()) {
                    case "description" -> baseConfig.setDescription(customValueOf(newValue.getValue()));
                    case "notes" -> baseConfig.setNotes(customValueOf(newValue.getValue()));
                    // The layout reference is applied only when the descriptor knows that name.
                    // Otherwise the previous reference is kept.
                    case "repoLayout" -> {
                        String repoLayoutRef = customValueOf(newValue.getValue());
                        if (descriptor.getRepoLayout(repoLayoutRef) == null) {
                            log.debug("Repo layout '{}' does not exist in the config descriptor", repoLayoutRef);
                        } else {
                            baseConfig.setRepoLayoutRef(repoLayoutRef);
                        }
                    }
                    case "includesPattern" -> baseConfig.setIncludesPattern(customValueOf(newValue.getValue()));
                    case "excludesPattern" -> baseConfig.setExcludesPattern(customValueOf(newValue.getValue()));
                }

            } catch (ClassCastException e) {
                // A value of the wrong type is reported with the offending key, and processing
                // stops at the first such entry.
                throw new IllegalArgumentException("No values under " + newValue.getKey());
            }
        }
    }

    /**
     * Updates and returns the same SecurityConfig instance that was passed in.
     */
    @Nonnull
    public static SecurityConfig buildSecurityConfig(SecurityConfig securityConfig, Map<String, Object> newValues, CentralConfigDescriptor descriptor) {

        for (Map.Entry<String, Object> newValue : newValues.entrySet()) {
            try {

                switch (newValue.getKey()) {
                    case "xray" -> handleXrayConfig(securityConfig, newValue);
                    case "primaryKeyPairDescriptor" -> handlePrimaryKeyPairDescriptor(securityConfig, descriptor, newValue);
                    case "secondaryKeyPairDescriptor" -> handleSecondaryKeyPairDescriptor(securityConfig, descriptor, newValue);
                    // The value must be an Integer or null. For example, a Long or a String TTL
                    // fails the cast and surfaces as an IllegalArgumentException for
                    // "signedUrlTtl".
                    case "signedUrlTtl" -> securityConfig.setSignedUrlTtl((Integer) newValue.getValue());
                    case "keyPair" -> securityConfig.setKeyPair(customValueOf(newValue.getValue()));
                }
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("No values under " + newValue.getKey());
            }
        }
        return securityConfig;
    }

    /**
     * Merges into the existing Xray config when there is one, otherwise into a fresh object. Only
     * sub-keys with non-null values overwrite fields, so {"enabled": false} leaves dataTtl
     * unchanged. Even a null "xray" value still results in an XrayRepoConfig being set.
     */
    private static void handleXrayConfig(SecurityConfig securityConfig, Map.Entry<String, Object> newValue) {
        XrayRepoConfig xrayRepoConfig = new XrayRepoConfig();
        if (securityConfig.getXrayConfig() != null) {
            xrayRepoConfig = securityConfig.getXrayConfig();
        }
        if (newValue.getValue() != null) {
            // A non-Map value fails this cast, and the caller turns the failure into an
            // IllegalArgumentException.
            Map<?, ?> newXrayRepoConfig = (Map<?, ?>) newValue.getValue();
            if (newXrayRepoConfig.get("enabled") != null) {
                xrayRepoConfig.setEnabled((Boolean) newXrayRepoConfig.get("enabled"));
            }
            if (newXrayRepoConfig.get("dataTtl") != null) {
                xrayRepoConfig.setDataTtl((Integer) newXrayRepoConfig.get("dataTtl"));
            }
            if (newXrayRepoConfig.get("xrayNotAvailableMode") != null) {
                xrayRepoConfig.xrayNotAvailableModeFromString((String) newXrayRepoConfig.get("xrayNotAvailableMode"));
            }
        }
        securityConfig.setXrayConfig(xrayRepoConfig);
    }

    private static void handlePrimaryKeyPairDescriptor(SecurityConfig securityConfig, CentralConfigDescriptor descriptor, Map.Entry<String, Object> newValue) {
        // The value must be a String. The reference is applied only when the descriptor contains a
        // key pair with that name.
        String keyPairRef = (String) newValue.getValue();
        if (descriptor.getKeyPair(keyPairRef) == null) {
            log.debug("Primary key pair '{}' does not exist in the config descriptor", keyPairRef);
        } else {
            securityConfig.setPrimaryKeyPairRef((String) newValue.getValue());
        }
    }

    private static void handleSecondaryKeyPairDescriptor(SecurityConfig securityConfig, CentralConfigDescriptor descriptor, Map.Entry<String, Object> newValue) {
        // Same check as the primary key pair: the reference is applied only when the descriptor
        // knows the key pair, and is otherwise skipped with a debug log.
        String keyPairRef = (String) newValue.getValue();
        if (descriptor.getKeyPair(keyPairRef) == null) {
            log.debug("Secondary key pair '{}' does not exist in the config descriptor", keyPairRef);
        } else {
            securityConfig.setSecondaryKeyPairRef((String) newValue.getValue());
        }
    }

    /**
     * Unlike the other builders, this method has no ClassCastException handling, so a value of the
     * wrong type propagates unchanged. Keys other than "enabled" and "patterns" inside
     * "externalDependencies" are ignored, and the remote repo reference is not touched.
     */
    public static void externalDependenciesToConfig(@Nonnull Map<String, String> packageTypeConfig,
                                                   Map<String, Object> newValues) {
        if (newValues.get("externalDependencies") != null) {
            Map<?, ?> externalDependenciesNewValues = (Map<?, ?>) newValues.get("externalDependencies");
            for (Map.Entry<?, ?> externalDependenciesNewValue : externalDependenciesNewValues.entrySet()) {
                if ("enabled".equals(externalDependenciesNewValue.getKey())) {
                    packageTypeConfig.put("externalDependenciesEnabled", String.valueOf(externalDependenciesNewValue.getValue()));
                } else if ("patterns".equals(externalDependenciesNewValue.getKey())) {
                    Map<String, Object> properties = (Map<String, Object>) externalDependenciesNewValue.getValue();
                    List<String> patternsList = properties.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .map(Map.Entry::getValue).map(String.class::cast)
                            .toList();
                    RepositoryConfigSource.entityToFlatMapKeys(patternsList, "externalDependenciesPatterns",
                            packageTypeConfig);
                }
            }
        }
    }

    /**
     * Every incoming entry is offered to each setter of the repo type, and a setter writes only
     * when the entry key equals its own field name. Keys that belong to other package types are
     * therefore ignored.
     */
    public static void buildLocalPackageTypeConfig(Map<String, String> packageTypeConfig, RepoType repoType, Map<String, Object> newValues, RepositoriesGeneralConfigDescriptor repositoriesGeneralConfigDescriptor) {
        for (Map.Entry<String, Object> newValue : newValues.entrySet()) {
            try {
                switch (repoType) {
                    // All Maven-style types accept the POM check and Maven authentication flags,
                    // while only P2 also accepts forceP2Authentication.
                    case Maven, Ivy, Gradle, P2, SBT -> {
                        addValueToPackageTypeConfigIfNeeded("suppressPomConsistencyChecks", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("forceMavenAuthentication", packageTypeConfig, newValue);
                        if (RepoType.P2.equals(repoType)) {
                            addValueToPackageTypeConfigIfNeeded("forceP2Authentication", packageTypeConfig, newValue);
                        }
                    }
                    case Cargo -> {
                        addValueToPackageTypeConfigIfNeeded("cargoAnonymousAccess", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("cargoInternalIndex", packageTypeConfig, newValue);
                    }
                    case Composer -> addValueToPackageTypeConfigIfNeeded("enableComposerV1Indexing", packageTypeConfig, newValue);
                    case Debian -> {
                        addValueToPackageTypeConfigIfNeeded("debianTrivialLayout", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("ddebSupported", packageTypeConfig, newValue);
                    }
                    case Docker -> {
                        addValueToPackageTypeConfigIfNeeded("dockerTagRetention", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("dockerApiVersion", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("blockPushingSchema1", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("maxUniqueTags", packageTypeConfig, newValue);
                    }
                    // OCI and HelmOCI share the Docker tag retention and unique-tag limits, but
                    // not the Docker API version or the schema flag.
                    case OCI, HelmOCI -> {
                        addValueToPackageTypeConfigIfNeeded("dockerTagRetention", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("maxUniqueTags", packageTypeConfig, newValue);
                    }
                    case NuGet -> {
                        addValueToPackageTypeConfigIfNeeded("forceNugetAuthentication", packageTypeConfig, newValue);
                        // The NuGet normalization key goes through the global-setting check
                        // instead of being copied straight into the map.
                        setCustomOrGlobalNugetNormalization(packageTypeConfig, newValue, repositoriesGeneralConfigDescriptor);
                    }
                    case YUM -> {
                        addValueToPackageTypeConfigIfNeeded("calculateYumMetadata", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("yumRootDepth", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("enableFileListsIndexing", packageTypeConfig, newValue);
                        addValueToPackageTypeConfigIfNeeded("yumGroupFileNames", packageTypeConfig, newValue);
                    }
                    case Terraform ->
                            addValueToPackageTypeConfigIfNeeded("terraformType", packageTypeConfig, newValue);
                    case TerraformBackend ->
                            addValueToPackageTypeConfigIfNeeded(PackageTypeConfigFields.ENCRYPT_STATES.getKey(), packageTypeConfig, newValue);
                    case Conan ->
                            addValueToPackageTypeConfigIfNeeded("forceConanAuthentication", packageTypeConfig, newValue);
                    default -> {
                        // This return leaves the whole method, not just the switch. Since the repo
                        // type is the same for every entry, an unsupported type stops on the first
                        // entry and writes nothing.
                        return;
                    }
                }
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("No values under " + newValue.getKey());
            }
        }
    }

    /**
     * Copies an entry only when its key equals the expected field name. The value is stringified,
     * with null stored as an empty string.
     */
    private static void addValueToPackageTypeConfigIfNeeded(String key,
                                                            Map<String, String> packageTypeConfig, Map.Entry<String, Object> entry) {
        if (key.equals(entry.getKey())) {
            packageTypeConfig.put(key, customValueOf(entry.getValue()));
        }
    }

    /**
     * Expects a map from position key to property set name. Names are ordered by key, cast to
     * String, and any name the descriptor does not define is dropped with a debug log.
     */
    private static List<String> getFilteredProperties(Object value, Set<String> existingPropertySetKeys) {
        Map<String, Object> properties = (Map<String, Object>) value;
        return properties.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue).map(String.class::cast)
                .filter(propertySetKey -> {
                    if (!existingPropertySetKeys.contains(propertySetKey)) {
                        log.debug("Property set '{}' does not exist in the config descriptor", propertySetKey);
                        return false;
                    }
                    return true;
                })
                .toList();
    }

    static void setPropertySetRefs(CentralConfigDescriptor descriptor, RealRepoConfigType repositoryRepoTypeConfig, Object value) {
        // The set of known property set names is built once per call and used to filter every
        // incoming reference.
        Set<String> existingPropertySetKeys = descriptor.getPropertySets().stream().map(PropertySet::getName).collect(Collectors.toSet());
        // A null value clears the references to an empty list instead of leaving the old ones in
        // place.
        repositoryRepoTypeConfig.setPropertySetRefs(value == null ? Collections.emptyList() : getFilteredProperties(value, existingPropertySetKeys));
    }

    static void setCdnRedirectRepoConfig(RealRepoConfigType repositoryRepoTypeConfig, Object value) {
        CdnRedirectRepoConfig cdnRedirectRepoConfig = new CdnRedirectRepoConfig();
        // Boolean.parseBoolean yields true only for the text "true", ignoring case, so any other
        // value disables the CDN redirect.
        cdnRedirectRepoConfig.setEnabled(Boolean.parseBoolean(value.toString()));
        repositoryRepoTypeConfig.setCdnRedirectRepoConfig(cdnRedirectRepoConfig);
    }

    static void setDownloadRedirectRepoConfig(RealRepoConfigType repositoryRepoTypeConfig, Object value) {
        DownloadRedirectRepoConfig downloadRedirectRepoConfig = new DownloadRedirectRepoConfig();
        // Accepts either a bare Boolean or a map carrying an "enabled" entry. The map's entry is
        // read through its text form, so both true and "true" enable the redirect.
        if (value instanceof Boolean enabled) {
            downloadRedirectRepoConfig.setEnabled(enabled);
        } else {
            downloadRedirectRepoConfig.setEnabled(Boolean.parseBoolean(((Map<?, ?>) value).get("enabled").toString()));
        }
        repositoryRepoTypeConfig.setDownloadRedirectConfig(downloadRedirectRepoConfig);
    }

    /**
     * Turns null into an empty string rather than the text "null" that String.valueOf would
     * produce.
     */
    static String customValueOf(Object o) {
        return o == null ? "" : o.toString();
    }

    public static void setCustomOrGlobalNugetNormalization(
            Map<String, String> packageTypeConfig,
            Map.Entry<?, ?> newValue,
            RepositoriesGeneralConfigDescriptor repositoriesGeneralConfigDescriptor) {

        // Acts only on the normalized-version key. When global normalization is enabled, the repo
        // value is forced to "true" whatever was requested. Otherwise the requested value is
        // stored, with null becoming an empty string.
        if (PackageTypeConfigFields.ENABLE_NUGET_NORMALIZED_VERSION.getKey().equals(newValue.getKey())) {
            boolean globalNormalizationEnabled = repositoriesGeneralConfigDescriptor.getNuget().isEnableGlobalNormalization();
            packageTypeConfig.put(
                    PackageTypeConfigFields.ENABLE_NUGET_NORMALIZED_VERSION.getKey(),
                    globalNormalizationEnabled ? Boolean.TRUE.toString() : customValueOf(newValue.getValue()));
        }
    }

    /**
     * Parses federation members from various possible locations in newValues map
     *
     * @param newValues The configuration values map
     * @return List of parsed FederatedMember objects
     */
    public static List<FederatedMember> parseFederationMembers(Map<String, Object> newValues) {
        // Lookup order is "members", then "federatedMembers", then "members" nested inside a
        // "federationConfig" map, and the first non-null value wins.
        Object membersObj = newValues.get("members");
        if (membersObj == null) {
            membersObj = newValues.get("federatedMembers");
        }
        if (membersObj == null) {
            Object federationConfigObj = newValues.get("federationConfig");
            if (federationConfigObj instanceof Map) {
                membersObj = ((Map<?, ?>) federationConfigObj).get("members");
            }
        }
        if (membersObj == null) {
            return Collections.emptyList();
        }
        List<FederatedMember> result = new ArrayList<>();
        // In map form, entries are ordered by key and every value must be a map. In list form,
        // elements that are not maps are skipped. Any other type yields an empty result.
        if (membersObj instanceof Map) {
            ((Map<String, Object>) membersObj).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(Map.Entry::getValue)
                    .map(x -> (Map<String, Object>) x)
                    .forEach(memberMap -> result.add(createFederatedMember(memberMap)));
        } else if (membersObj instanceof List) {
            ((List<?>) membersObj).forEach(member -> {
                if (member instanceof Map) {
                    result.add(createFederatedMember((Map<String, Object>) member));
                }
            });
        }
        return result;
    }

    /**
     * Known keys are first mapped to a slot number and then applied, and unknown keys are ignored.
     * The "enabled" value must be a Boolean, while mode and url are stringified.
     */
    private static FederatedMember createFederatedMember(Map<String, Object> memberMap) {
        FederatedMember member = new FederatedMember();
        memberMap.forEach((key, value) -> {
            String memberKey = key;
            // The default of -1 matches no case in the second switch, which is why unrecognized
            // keys leave the member unchanged.
            int fieldIndex = -1;
            switch (memberKey) {
                case "enabled":
                    fieldIndex = 0;
                    break;
                case "url":
                    fieldIndex = 2;
                    break;
                case "mode":
                    fieldIndex = 1;
                    break;
            }
            switch (fieldIndex) {
                case 0:
                    member.setEnabled((Boolean) value);
                    break;
                case 1:
                    member.setMode(String.valueOf(value));
                    break;
                case 2:
                    member.setUrlOrTemplate(String.valueOf(value));
                    break;
            }
        });
        return member;
    }

    /**
     * Replaces the federation members only when at least one member was parsed. An absent or empty
     * members entry leaves the current list untouched.
     */
    public static void setFederationMembers(RepoConfig config, Map<String, Object> newValues) {
        List<FederatedMember> members = parseFederationMembers(newValues);
        if (!members.isEmpty()) {
            config.getBaseConfig().getFederationConfig().setMembers(members);
        }
    }
}
