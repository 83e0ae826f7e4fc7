/*
 * Supplies Go module metadata handling to the shared metadata provider base. The constructor
 * registers a template that reads the package name and version from properties keyed by the Go
 * repo type, treats files with the mod extension as lead files, and keeps those two keys out of
 * user properties. buildVersionFilesQuery turns a lead artifact's path into a query for sibling
 * files of the same version. It does so only when the repository uses the go-default layout and
 * module info can be extracted from the path; otherwise it returns empty so version files are not
 * collected.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.talleto.api.module.ModuleInfo;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GoMetadataProvider extends AbstractMetadataProvider {

  private static final Logger log = LoggerFactory.getLogger(GoMetadataProvider.class);
  private final static RepoType type = RepoType.Go;
  private final static String LEAD_FILE_EXTENSION = "mod";
  private final InternalRepositoryService repositoryService;

  @Autowired
  GoMetadataProvider(final InternalRepositoryService repositoryService) {
    super(type);
    setTypeSpecificMetadataTemplate(new GoTypeSpecificMetadataTemplate());
    this.repositoryService = repositoryService;
  }

  /**
   * @return AQL query for querying the version files of the lead artifact or Optional.empty()
   */
  @Override
  public Optional<AqlApiItem> buildVersionFilesQuery(@Nonnull RepoPath leadArtifactRepoPath) {
    // A lead path with no parent has no folder to search, and the parent's path is read below, so
    // the method returns empty early.
    if (leadArtifactRepoPath.getParent() == null) {
      return Optional.empty();
    }
    if (!isLeadArtifactMatchRepoLayout(repositoryService, leadArtifactRepoPath, "go-default")) {
      log.debug("Skipping version files collection for Go package {} - Repository Layout is not {}", leadArtifactRepoPath, "go-default");
      return Optional.empty();
    }
    // Module info parsed from the path carries the base revision and, for integration versions,
    // the file integration revision that the name pattern is built from.
    Optional<ModuleInfo> moduleInfo = MavenGroupUtils.getModuleInfo(leadArtifactRepoPath, repositoryService);

    if (moduleInfo.isPresent()) {
      String baseRevision = moduleInfo.get().getBaseRevision();
      // Restricts matches to the lead file's repository and folder; the name criterion is appended
      // to this clause in one of the branches below.
      AqlBase.AndClause<AqlApiItem> repoPathAndNameCriteria = AqlBase.and(
          AqlApiItem.repo().equal(leadArtifactRepoPath.getRepoKey()),
          AqlApiItem.path().equal(leadArtifactRepoPath.getParent().getPath())
      );
      // For integration versions the pattern also includes the file integration revision, e.g.
      // base 1.2.3 and revision abc give names matching v1.2.3-abc*, which leaves out files of
      // other builds that share the same base.
      if (moduleInfo.get().isIntegration()) {
        String fileIntegrationRevision = moduleInfo.get().getFileIntegrationRevision();
        repoPathAndNameCriteria.append(
            AqlApiItem.name().matches("v" + baseRevision + "-" + fileIntegrationRevision + "*")
        );
      } else {
        // collect related version files which always have a version format of v$MAJOR.$MINOR.$PATCH-version
        repoPathAndNameCriteria.append(AqlApiItem.name().matches("v" + baseRevision + "*"));
      }
      // In the plain case, base 1.2.3 gives the pattern v1.2.3*, so every file in the folder whose
      // name starts with that version is returned.
      return Optional.of(AqlApiItem.create().filter(repoPathAndNameCriteria));
    } else {
      log.warn("Module Info cannot be extracted from go-default layout - version files will not be resolved");
      return Optional.empty();
    }
  }

  @Data
  class GoTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

    /**
     * Mirrors the name and version keys returned below so those properties are not repeated among
     * user properties.
     */
    private Set<String> excludedUserProperties = Set.of(type.getType() + ".name", type.getType() + ".version");

    @Override
    public Optional<String> getNameKey() {
      return Optional.of(type.getType() + ".name");
    }

    @Override
    public Optional<String> getVersionKey() {
      return Optional.of(type.getType() + ".version");
    }

    @Override
    public Set<String> getExcludedUserProperties() {
      return this.excludedUserProperties;
    }

    @Override
    public Set<String> getLeadFileExtensions() {
      return Set.of(LEAD_FILE_EXTENSION);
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

    @Override
    @Nullable
    public String getPkgidSuffix(final RepoPath repoPath, final Properties properties) {
      // The package id suffix is the module name property, so it is null when that property is
      // missing.
      return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
    }
  }

}
