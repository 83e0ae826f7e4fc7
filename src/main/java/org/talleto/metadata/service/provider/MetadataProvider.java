/*
 * Package-private contract for per-repo-type metadata providers. Each provider reports its repo
 * type, fills a metadata bill of materials from file info, properties and optional stats, and
 * gives a pkgid for a path. A provider may also build a version-files query.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;

import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;

interface MetadataProvider {

    /**
     * Add relevant metadata to the metadata entity bill of materials.
     */
    void supplement(MutableMetadataEntityBOM mutableModel, FileInfo fileInfo, Properties properties, @Nullable StatsInfo statsInfo);


    RepoType getRepoType();

    /**
     * The default yields no query, so types without grouped version files need not override it.
     */
    default Optional<AqlApiItem> buildVersionFilesQuery(@Nonnull RepoPath leadArtifactRepoPath) {
        return Optional.empty();
    }

    String getPkgid(RepoPath repoPath, Properties properties);

}
