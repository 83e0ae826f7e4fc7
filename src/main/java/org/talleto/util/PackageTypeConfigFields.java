/*
 * Lists the keys of the per-package-type settings map; each constant pairs the key string with the
 * value to fall back on, and lombok generates getKey and getDefaultValue.
 */
package org.talleto.util;

import jakarta.annotation.Nullable;

import lombok.Getter;

/**
 * Keys of a repository's package-type settings map, with the default value where there is one.
 */
@Getter
public enum PackageTypeConfigFields {
    ENCRYPT_STATES("encryptStates", "false"),
    TERRAFORM_REGISTRY_URL("terraformRegistryUrl", "https://registry.terraform.io"),
    GITLAB_RESOLVE_SUBGROUPS("gitlabResolveSubgroups", "false"),
    COCOA_PODS_CDN_URL("cocoaPodsCdnUrl", "https://cdn.cocoapods.org"),
    COCOA_PODS_FORCE_MODIFY_INDEX("cocoaPodsForceModifyIndex", "false"),
    /**
     * The key string differs from the constant's name; lookups in the map use the key string.
     */
    HEX_REGISTRY_URL("hexRepositoryUrl", "https://repo.hex.pm"),
    /**
     * This is the one constant without a fallback, so getDefaultValue returns null for it and
     * callers must handle that.
     */
    HEX_REGISTRY_PUBLIC_KEY("hexPublicKey", null),
    SYMBOL_SERVER_URL("symbolServerUrl", "https://symbols.nuget.org/download/symbols"),
    ENABLE_NUGET_NORMALIZED_VERSION("enableNugetNormalizedVersions", "false"),
    FORCE_NUGET_AUTHENTICATION("forceNugetAuthentication", "false"),
    HUGGINGFACE_ML_REPO_LAYOUT("isMlRepoLayout", "false");

    private final String key;
    @Nullable
    private final String defaultValue;

    PackageTypeConfigFields(String key, @Nullable String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
