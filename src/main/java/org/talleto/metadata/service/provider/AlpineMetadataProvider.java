/*
 * Supplies metadata for the Alpine repository type as a Spring component. The provider overrides
 * getType to return the type's package id prefix rather than a value read from properties. Its
 * inner template reads name, version, branch and architecture from keys under "alpine". The
 * package name doubles as the package id suffix, so both come from the same property.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.Setter;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class AlpineMetadataProvider extends AbstractMetadataProvider {
    private final static RepoType type = RepoType.Alpine;

    private static final String LEAD_FILE_EXTENSION = "apk";

    AlpineMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new AlpineTypeSpecificMetadataTemplate());

    }

    /**
     * Ignores the properties argument, so every Alpine package gets the same type value.
     */
    @Override
    protected String getType(@Nonnull Properties properties) {
        return type.getPkgidPrefix();
    }

    @Data
    class AlpineTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
        private final static String ALPINE = "alpine";
        /**
         * The distribution is stored under the ".branch" key, so getDistributionKey returns
         * "alpine.branch".
         */
        private final static String DISTRIBUTION = ".branch";
        private final static String ARCHITECTURE = ".architecture";

        /**
         * Only name and version are in this set; the branch and architecture keys are not. The
         * setter lets a caller replace the set.
         */
        @Setter
        private Set<String> excludedUserProperties = Set.of(
                ALPINE + ".name",
                ALPINE + ".version"
        );

        @Override
        public Optional<String> getNameKey() {
            return Optional.of(ALPINE + ".name");
        }

        @Override
        public Optional<String> getVersionKey() {
            return Optional.of(ALPINE + ".version");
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
        public Optional<String> getArchitectureKey() {
            return Optional.of(ALPINE + ARCHITECTURE);
        }

        @Override
        public Optional<String> getDistributionKey() {
            return Optional.of(ALPINE + DISTRIBUTION);
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
        }

        /**
         * Same lookup as getName, so if "alpine.name" is "musl", both methods return "musl".
         */
        @Override
        @Nullable
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
        }
    }
}
