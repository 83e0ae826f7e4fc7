/*
 * Base class for providers whose metadata keys all hang off one prefix, plus a separately chosen
 * name key. A subclass passes the repo type, prefix, name key and one lead file extension to a
 * constructor. That constructor builds a private template and installs it through
 * setTypeSpecificMetadataTemplate. The template then answers key, name and version queries from
 * those fixed strings.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

public abstract class AbstractSimplePrefixMetadataProvider extends AbstractMetadataProvider {

    /**
     * Delegates to the full constructor with an empty set of extra excluded keys.
     */
    protected AbstractSimplePrefixMetadataProvider(
            RepoType type,
            String prefix,
            String nameKey,
            String leadFileExtension
    ) {
        this(type, prefix, nameKey, leadFileExtension, Set.of());
    }

    protected AbstractSimplePrefixMetadataProvider(
            RepoType type,
            String prefix,
            String nameKey,
            String leadFileExtension,
            Set<String> additionalExcludedKeys
    ) {
        super(type);
        // The template is built once here, and its fields stay fixed for the provider's lifetime.
        setTypeSpecificMetadataTemplate(
                new SimplePrefixTemplate(prefix, nameKey, leadFileExtension, additionalExcludedKeys)
        );
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class SimplePrefixTemplate implements TypeSpecificMetadataTemplate {

        private final String prefix;
        private final String nameKey;
        private final String leadFileExtension;
        private final Set<String> excludedUserProperties;

        SimplePrefixTemplate(
                String prefix,
                String nameKey,
                String leadFileExtension,
                Set<String> additionalExcludedKeys
        ) {
            this.prefix = prefix;
            this.nameKey = nameKey;
            this.leadFileExtension = leadFileExtension;

            // The exclusion set holds the name key, "<prefix>.version", "<prefix>.description" and
            // any extras. Building it in a HashSet first collapses duplicates: with prefix "p" and
            // name key "p.version" it holds two entries, not three. Set.copyOf then makes it
            // unmodifiable. A null key, or a null extras set, fails here with a
            // NullPointerException.
            Set<String> excluded = new HashSet<>();
            excluded.add(nameKey);
            excluded.add(prefix + ".version");
            excluded.add(prefix + ".description");
            excluded.addAll(additionalExcludedKeys);

            this.excludedUserProperties = Set.copyOf(excluded);
        }

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(nameKey);
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(prefix + ".version");
        }

        @Override
        public Optional<String> getDescriptionKey() {
            return Optional.of(prefix + ".description");
        }

        @Override
        public Set<String> getExcludedUserProperties() {
            return excludedUserProperties;
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of(leadFileExtension);
        }

        /**
         * Name and version ignore the path, so every file resolves to the same property values
         * whether or not it is a lead file.
         */
        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            return valueFromKey(getNameKey(), properties);
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            return valueFromKey(getVersionKey(), properties);
        }

        private String valueFromKey(Optional<String> key, Properties properties) {
            return key.map(k -> valueForKey(properties, k)).orElse(null);
        }
    }
}
