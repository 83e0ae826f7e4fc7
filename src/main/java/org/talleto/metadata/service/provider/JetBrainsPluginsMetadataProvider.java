/*
 * Supplies metadata for JetBrains plugin repositories, where every path ending in .zip is both a
 * lead artifact and a package-consumption lead. Name, pkgid suffix and version are read from
 * properties keyed by the repo type plus .name or .version. Tags come from the type-prefixed tags
 * property, which the tag resolver turns into a set. The name, version and tags keys are also
 * listed as excluded user properties.
 */
package org.talleto.metadata.service.provider;

import io.micrometer.common.util.StringUtils;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class JetBrainsPluginsMetadataProvider extends AbstractMetadataProvider {
    private static final String LEAD_FILE_EXTENSION = ".zip";

    JetBrainsPluginsMetadataProvider() {
        super(RepoType.JetBrainsPlugins);
        setTypeSpecificMetadataTemplate(new JetBrainsPluginsTypeSpecificMetadataTemplate());
    }

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        // each .zip file of a package is considered a version
        return repoPath.getPath().endsWith(LEAD_FILE_EXTENSION);
    }

    @Override
    public boolean isPackageConsumptionLead(RepoPath repoPath) {
        // Uses the same suffix test as isLeadArtifact, so every lead artifact is also a
        // consumption lead.
        return repoPath.getPath().endsWith(LEAD_FILE_EXTENSION);
    }

    @Data
    class JetBrainsPluginsTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
        // Properties constants
        private static final String TAGS_PROPS = createPropKey("tags");
        private static final String TAG_SEPARATOR = ",";
        /**
         * Each key is built by createPropKey as the repo type, a dot and the key. The name and
         * version keys here therefore equal those returned by getNameKey and getVersionKey.
         */
        private static final Set<String> excludedUserProperties = Set.of(
                createPropKey("name"),
                createPropKey("version"),
                TAGS_PROPS
        );

        @Override
        @Nullable
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            return getJetBrainsPluginsPkgidSuffix(properties);
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getJetBrainsPluginsVersion(properties);
        }

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(RepoType.JetBrainsPlugins.getType() + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(RepoType.JetBrainsPlugins.getType() + ".version");
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(LEAD_FILE_EXTENSION);
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Uses the same name key as getPkgidSuffix, so name and pkgid suffix give the same
            // value.
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }

        @Override
        public Optional<String> getTagKey() {
            return Optional.of(TAGS_PROPS);
        }

        @Override
        public Function<String, Set<String>> getTagValueResolver() {
            // A blank value gives an empty mutable set. Otherwise brackets and quotes are
            // stripped, the text is split on commas, and each part is trimmed, with empty parts
            // dropped. For example, ["ui", "vcs",""] becomes ui, vcs, and then the set {ui, vcs}.
            return tagValue -> {
                if (StringUtils.isNotBlank(tagValue)) {
                    // Remove surrounding square brackets and double quotes from the tag value
                    String normalizedTags = tagValue.replaceAll("[\\[\\]\"]", "");
                    // Split the tags by comma
                    String[] tags = normalizedTags.split(TAG_SEPARATOR);
                    if (tags.length > 0) {
                        return Arrays.stream(tags)
                                .map(String::trim)
                                .filter(tag -> !tag.isEmpty())
                                .collect(Collectors.toSet());
                    }
                }
                return new HashSet<>();
            };
        }

        private String getJetBrainsPluginsPkgidSuffix(Properties properties) {
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }

        private String getJetBrainsPluginsVersion(Properties properties) {
            return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
        }

        /**
         * Joins with a dot; for example, the key tags gives the repo type text followed by .tags.
         */
        private static String createPropKey(String key) {
            return String.join(".", RepoType.JetBrainsPlugins.getType(), key);
        }
    }
}
