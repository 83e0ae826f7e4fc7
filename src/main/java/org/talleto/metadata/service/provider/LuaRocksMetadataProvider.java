/*
 * Supplies metadata for LuaRocks repositories, where the rockspec is the lead file. Name, version,
 * architecture and summary description are read from properties keyed by the repo type plus a
 * suffix. For a lead rockspec, it builds an AQL query over the same repository and folder. The
 * query selects every file whose name starts with the rockspec base name, so the files of one
 * version are gathered together.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.Strings;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class LuaRocksMetadataProvider extends AbstractMetadataProvider {
    private static final RepoType type = RepoType.LuaRocks;
    private static final String LEAD_FILE_EXTENSION = "rockspec";

    LuaRocksMetadataProvider() {
        super(type);
        setTypeSpecificMetadataTemplate(new LuaRocksTypeSpecificMetadataTemplate());
    }

    @Override
    public Optional<AqlApiItem> buildVersionFilesQuery(@Nonnull RepoPath leadArtifactRepoPath) {
        // A path with no parent has no folder to search, so no query is built.
        if (leadArtifactRepoPath.getParent() == null) {
            return Optional.empty();
        }

        // For example, foo-1.0-1.rockspec gives foo-1.0-1. The suffix match is case-sensitive, and
        // a name without the suffix is kept whole.
        String baseName = Strings.CS.removeEnd(leadArtifactRepoPath.getName(), "." + LEAD_FILE_EXTENSION);
        // Matches every file in the same folder whose name starts with the base name followed by a
        // dot, such as foo-1.0-1.src.rock, as well as the rockspec itself.
        AqlBase.AndClause<AqlApiItem> repoPathAndNameCriteria = AqlBase.and(
                AqlApiItem.repo().equal(leadArtifactRepoPath.getRepoKey()),
                AqlApiItem.path().equal(leadArtifactRepoPath.getParent().getPath()),
                AqlApiItem.name().matches(baseName + ".*")
        );
        return Optional.of(AqlApiItem.create().filter(repoPathAndNameCriteria));
    }

    private class LuaRocksTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
        private static final String ARCH_SUFFIX = ".arch";
        private static final String SUMMARY_SUFFIX = ".summary";

        /**
         * Only the name and version keys are excluded; the arch and summary keys are not in this
         * set.
         */
        private final Set<String> excludedUserProperties = Set.of(
                type.getType() + ".name",
                type.getType() + ".version"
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
        public Optional<String> getArchitectureKey() {
           return key(ARCH_SUFFIX);
        }

        @Override
        public Optional<String> getDescriptionKey() {
            return key(SUMMARY_SUFFIX);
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
            return valueFromKey(getNameKey(), properties);
        }

        @Override
        @Nullable
        public String getVersion(RepoPath repoPath, Properties properties) {
            return valueFromKey(getVersionKey(), properties);
        }

        /**
         * Every key is the repo type text plus a suffix, so the Optional returned here is never
         * empty.
         */
        private Optional<String> key(String suffix) {
            return Optional.of(type.getType() + suffix);
        }

        /**
         * Unwraps the key and looks it up with valueForKey; only an empty key gives null directly.
         */
        private String valueFromKey(Optional<String> key, Properties properties) {
            return key.map(k -> valueForKey(properties, k)).orElse(null);
        }

    }
}
