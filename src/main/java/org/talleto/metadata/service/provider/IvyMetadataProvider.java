/*
 * Supplies package metadata for Ivy repositories. Ivy files are the lead artifacts. Name, version
 * and pkgid suffix come from the module info that MavenGroupUtils resolves for a path through the
 * repository service. Version files are collected only when the lead artifact matches the
 * ivy-default layout; otherwise the query is empty.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.talleto.api.module.ModuleInfo;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.ivy.IvyNaming;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IvyMetadataProvider extends AbstractMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(IvyMetadataProvider.class);
    private static final RepoType type = RepoType.Ivy;

    private final InternalRepositoryService repositoryService;

    @Autowired
    IvyMetadataProvider(InternalRepositoryService repositoryService) {
        super(type);
        // The template is set before repositoryService is assigned. This order works because the
        // inner template reads the field only when its methods run, not when it is built.
        setTypeSpecificMetadataTemplate(new IvyTypeSpecificMetadataTemplate());
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        return IvyNaming.isIvyFileName(repoPath.getName());
    }

    @Override
    public Optional<AqlApiItem> buildVersionFilesQuery(@Nonnull RepoPath leadArtifactRepoPath) {
        // Any other layout gives Optional.empty(), so no version files are queried for that
        // package.
        if (!isLeadArtifactMatchRepoLayout(repositoryService, leadArtifactRepoPath, "ivy-default")) {
            log.debug("Skipping version files collection for Ivy package {} - Repository Layout is not {}",
                    leadArtifactRepoPath, "ivy-default");
            return Optional.empty();
        }
        return MavenGroupUtils.getIvyVersionFileQuery(leadArtifactRepoPath);
    }

    @Data
    class IvyTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        @Override
        public Set<String> getExcludedUserProperties() {
            // Returns a new, empty, mutable set on each call, so no user property is excluded.
            return new HashSet<>();
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            return Set.of();
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Name and pkgid suffix are the same value, and both are null when no module info is
            // found for the path.
            return getPkgidSuffix(repoPath, properties);
        }

        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            return MavenGroupUtils.getModuleInfo(repoPath, repositoryService).map(ModuleInfo::getBaseRevision).orElse(null);
        }

        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            return MavenGroupUtils.getModuleInfo(repoPath, repositoryService)
                    .map(moduleInfo -> getPkgIdSuffixFromLayout(moduleInfo, repoPath))
                    .orElse(null);
        }
    }
}
