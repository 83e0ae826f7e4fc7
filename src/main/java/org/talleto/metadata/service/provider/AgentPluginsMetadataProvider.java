/*
 * Supplies metadata for the AgentPlugins repository type as a Spring component, building every key
 * from the "agentplugins" prefix. The inner template maps name, version and description to
 * "<prefix>.name", "<prefix>.version" and "<prefix>.description". It hides those three keys from
 * user properties. It reads name and version from the given properties without looking at the
 * path.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class AgentPluginsMetadataProvider extends AbstractMetadataProvider {

    private static final RepoType type = RepoType.AgentPlugins;

    private static final String AGENT_PLUGIN_PREFIX = "agentplugins";
    private static final String LEAD_FILE_EXTENSION = "zip";

    AgentPluginsMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new AgentPluginsTypeSpecificMetadataTemplate());
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class AgentPluginsTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        /**
         * Holds the same three keys that the key getters return, in an unmodifiable set.
         */
        private final Set<String> excludedUserProperties = Set.of(
                AGENT_PLUGIN_PREFIX + ".name",
                AGENT_PLUGIN_PREFIX + ".version",
                AGENT_PLUGIN_PREFIX + ".description"
        );

        @Override
        public Optional<String> getNameKey() {
            return key(".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return key(".version");
        }

        @Override
        public Optional<String> getDescriptionKey() {
            return key(".description");
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        /**
         * Only "zip" is listed here; no test on the path is made.
         */
        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(LEAD_FILE_EXTENSION);
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            return valueFromKey(getNameKey(), properties);
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            return valueFromKey(getVersionKey(), properties);
        }

        /**
         * The suffix must carry its leading dot: ".name" yields "agentplugins.name".
         */
        private Optional<String> key(String suffix) {
            return Optional.of(AGENT_PLUGIN_PREFIX + suffix);
        }

        /**
         * The key getters here always return a present Optional, so the result is whatever
         * valueForKey gives for that key.
         */
        private String valueFromKey(Optional<String> key, Properties properties) {
            return key.map(k -> valueForKey(properties, k)).orElse(null);
        }
    }
}
