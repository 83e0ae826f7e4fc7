/*
 * Supplies metadata for the BazelModules repository type as a Spring component. Property keys are
 * formed by joining the type string and a module field with a dot. The inner template reads name
 * and version from those keys without looking at the path. The module name also serves as the
 * package id suffix, and a fixed set of archive extensions is reported as lead file extensions.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class BazelModulesMetadataProvider extends AbstractMetadataProvider {

    /**
     * Long and short archive forms are both listed, for example "tar.gz" and "tgz", and "tar.xz"
     * and "txz".
     */
    private static final Set<String> BAZEL_ARCHIVE_EXTENSIONS = Set.of(
            "zip", "jar", "war", "aar",
            "nupkg", "whl", "tar",
            "tar.gz", "tgz", "tar.xz", "txz", "tar.zst", "tzst",
            "tar.bz2", "tbz", "ar", "deb"
    );
    BazelModulesMetadataProvider() {
        super(RepoType.BazelModules);
        setTypeSpecificMetadataTemplate(new BazelModulesTypeSpecificMetadataTemplate());
    }

    @NoArgsConstructor
    @Data
    class BazelModulesTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        /**
         * These keys are built once, when the class initializes; "module.name" becomes
         * "<type>.module.name".
         */
        public static final String BAZEL_MODULE_NAME_PROPS = createPropKey("module.name");
        public static final String BAZEL_MODULE_VERSION_PROPS = createPropKey("module.version");
        public static final String BAZEL_MODULE_COMPATIBILITY_LEVEL_PROPS = createPropKey("module.compatibility_level");
        public static final String BAZEL_MODULE_BAZEL_COMPATIBILITY_PROPS = createPropKey("module.bazel_compatibility");
        public static final String BAZEL_MODULE_YANKED_VERSIONS_PROPS = createPropKey("module.yanked_versions");

        /**
         * Only the module name and version are hidden as user properties; the other module keys
         * are not in this set. Being static, the set is shared by every template instance.
         */
        private static final Set<String> excludedUserProperties = Set.of(
                BAZEL_MODULE_NAME_PROPS,
                BAZEL_MODULE_VERSION_PROPS
        );

        @Nullable
        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            return getName(properties, repoPath);
        }

        /**
         * Delegates to a private helper that follows the same lookup as getName, using the version
         * key.
         */
        @Nullable
        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getBazelModulesVersion(properties);
        }

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(BAZEL_MODULE_NAME_PROPS);
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(BAZEL_MODULE_VERSION_PROPS);
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return BAZEL_ARCHIVE_EXTENSIONS;
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            return getNameKey()
                    .map(nameKey -> valueForKey(properties, nameKey))
                    .orElse(null);
        }

        private String getBazelModulesVersion(Properties properties) {
            return getVersionKey()
                    .map(versionKey -> valueForKey(properties, versionKey))
                    .orElse(null);
        }

        /**
         * String.join places one dot between the type string and the key. The method is static so
         * the static key constants above can call it during class initialization.
         */
        private static String createPropKey(String key) {
            return String.join(".", RepoType.BazelModules.getType(), key);
        }
    }
}
