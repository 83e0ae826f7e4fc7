/*
 * Recognizes SBT lead artifacts (pom files, "ivy.xml" or "ivy-*.xml" descriptors) and builds
 * queries that collect the files of a lead's version. buildVersionFilesQuery first requires the
 * repository layout to be one of four expected layouts. It then picks a pom or ivy query from
 * MavenGroupUtils, using the same two checks that isLeadArtifact uses. The inner template does not
 * read properties: it derives name, version and package id suffix from the module info that
 * MavenGroupUtils resolves through the injected repository service.
 */
package org.talleto.metadata.service.provider;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nonnull;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.api.module.ModuleInfo;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.jfrog.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Metadata provider for SBT packages; lead artifacts are either pom files or ivy xml descriptors.
 */
@Component
@Lazy
public class SbtMetadataProvider extends GAVCMetadataProvider {

    private static final Logger log = LoggerFactory.getLogger(SbtMetadataProvider.class);

    private static final RepoType type = RepoType.SBT;
    private static final String LEAD_FILE_EXTENSION = "xml";
    private static final String LEAD_FILE_EXTENSION_POM = "pom";

    private final InternalRepositoryService repositoryService;

    /**
     * Set.of has no defined iteration order, so the layouts in the debug message can appear in any
     * order.
     */
    private static final Set<String> EXPECTED_LAYOUTS = Set.of("maven-2-default", "sbt-default", "ivy-default", "sbt-ivy-default");

    @Autowired
    SbtMetadataProvider(InternalRepositoryService repositoryService) {
        super(type);
        // The template is created before repositoryService is assigned. That is fine because the
        // inner template reads the field through its enclosing instance only when getVersion or
        // getPkgidSuffix runs.
        setTypeSpecificMetadataTemplate(new SbtTypeSpecificMetadataTemplate());
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean isLeadArtifact(RepoPath repoPath) {
        // A path passing neither check is not a lead, even though "xml" is listed as a lead
        // extension.
        return isPomLead(repoPath) || isIvyLead(repoPath);
    }

    @Override
    public Optional<AqlApiItem> buildVersionFilesQuery(@Nonnull RepoPath leadArtifactRepoPath) {

        // The layout check runs before any file-name check, so a repository with another layout
        // yields an empty result at once.
        if (!isLeadArtifactMatchRepoLayouts(repositoryService, leadArtifactRepoPath, EXPECTED_LAYOUTS)) {
            log.debug("Skipping version files collection for SBT package {} - Repository Layout is not one of {}",
                    leadArtifactRepoPath,  String.join(", ", EXPECTED_LAYOUTS));
            return Optional.empty();
        }

        if (isPomLead(leadArtifactRepoPath)) {
            return MavenGroupUtils.getPomVersionFileQuery(leadArtifactRepoPath, repositoryService);
        } else if (isIvyLead(leadArtifactRepoPath)) {
            return MavenGroupUtils.getIvyVersionFileQuery(leadArtifactRepoPath);
        }
        // This is reached when the layout matches but the name is neither a pom nor an ivy
        // descriptor, e.g. "maven-metadata.xml".
        log.debug("The lead artifact '{}' is not of type pom or ivy.xml, can't generate a file list",
                leadArtifactRepoPath);
        return Optional.empty();
    }

    private boolean isIvyLead(RepoPath repoPath) {
        // Only "ivy.xml" or an "ivy-" prefix with the ".xml" suffix, e.g. "ivy-1.0.xml"; other
        // xml files are not leads even though "xml" is a lead extension.
        String name = repoPath.getName();
        return (name.equals("ivy.xml") || name.startsWith("ivy-")) && name.endsWith(".xml");
    }

    private boolean isPomLead(RepoPath repoPath) {
        // The extension is taken from the full path and checked against the pom extension alone
        // (other xml files, e.g. maven-metadata.xml, are no leads).
        String extension = PathUtils.getExtension(repoPath.getPath());
        return isPomLeadExtension(repoPath, extension, Set.of(LEAD_FILE_EXTENSION_POM));
    }

    @Data
    @NoArgsConstructor
    class SbtTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

        @Override
        public Set<String> getExcludedUserProperties() {
            // Returns a new empty set on each call, so no property is excluded and a caller that
            // changes the set affects nothing else.
            return new HashSet<>();
        }

        @Override
        public Set<String> getLeadFileExtensions() {
            // Both "xml" and "pom" are listed; isLeadArtifact narrows xml files to ivy
            // descriptors.
            return ImmutableSet.of(LEAD_FILE_EXTENSION, LEAD_FILE_EXTENSION_POM);
        }

        @Override
        public String getName(Properties properties, RepoPath repoPath) {
            // Name and package id suffix are the same value, derived from the layout. It is null
            // when no module info is found.
            return getPkgidSuffix(repoPath, properties);
        }

        @Override
        public String getVersion(RepoPath repoPath, Properties properties) {
            // The properties argument is ignored. The result is null when MavenGroupUtils finds no
            // module info for the path.
            return MavenGroupUtils.getModuleInfo(repoPath, repositoryService)
                    .map(ModuleInfo::getBaseRevision)
                    .orElse(null);
        }

        @Override
        public String getPkgidSuffix(RepoPath repoPath, Properties properties) {
            return MavenGroupUtils.getModuleInfo(repoPath, repositoryService)
                    .map(info -> getPkgIdSuffixFromLayout(info, repoPath))
                    .orElse(null);
        }
    }
}
