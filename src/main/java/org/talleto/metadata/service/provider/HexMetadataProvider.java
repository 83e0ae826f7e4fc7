/*
 * Registers Hex package metadata handling. Properties keyed by the Hex repo type supply the name,
 * version and description, the name and version keys are kept out of user properties, and tar
 * files count as lead files. The package id suffix is the name itself.
 */
package org.talleto.metadata.service.provider;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Data;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class HexMetadataProvider extends AbstractMetadataProvider {

  private final static RepoType type = RepoType.Hex;
  private final static String LEAD_FILE_EXTENSION = "tar";

  HexMetadataProvider() {
    super(type);
    setTypeSpecificMetadataTemplate(new HexTypeSpecificMetadataTemplate());
  }

  @Data
  class HexTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {

    /**
     * Only the name and version keys are excluded, so the description property still appears among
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
    public Optional<String> getDescriptionKey() {
      return Optional.of(type.getType() + ".description");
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
      return getNameKey().map(nameKey -> valueForKey(properties, type.getType() + ".version")).orElse(null);
    }

    @Override
    @Nullable
    public String getPkgidSuffix(final RepoPath repoPath, final Properties properties) {
      // Delegates to getName, so the suffix equals the name property or is null when it is absent.
      return getName(properties, repoPath);
    }
  }
}
