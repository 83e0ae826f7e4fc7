/*
 * Registers Helm chart metadata handling. The template reads name, version and description from
 * the chart.name, chart.version and chart.description properties, hides those three from user
 * properties, and treats tgz files as lead files. Both the name and the package id suffix come
 * from chart.name.
 */
package org.talleto.metadata.service.provider;

import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.springframework.stereotype.Component;

@Component
public class HelmMetadataProvider extends AbstractMetadataProvider {

  private final static RepoType type = RepoType.Helm;
  private final static String LEAD_FILE_EXTENSION = "tgz";

  HelmMetadataProvider() {
    super(type);
    setTypeSpecificMetadataTemplate(new HelmTypeSpecificMetadataTemplate());
  }

  @Data
  class HelmTypeSpecificMetadataTemplate implements TypeSpecificMetadataTemplate {
    /**
     * Prefix used only to build the description key; the name and version keys spell it out
     * literally.
     */
    private static final String CHART = "chart";
    /**
     * Lists every key this template reads, so none of them also shows up among user properties.
     */
    private Set<String> excludedUserProperties = Set.of("chart.name", "chart.version", "chart.description");

    @Override
    public Optional<String> getNameKey() {
      return Optional.of("chart.name");
    }

    @Override
    public Optional<String> getVersionKey() {
      return Optional.of("chart.version");
    }

    @Override
    public Optional<String> getDescriptionKey() {
      return Optional.of(CHART + ".description");
    }

    @Override
    public Set<String> getExcludedUserProperties() {
      return this.excludedUserProperties;
    }

    @Override
    public Set<String> getLeadFileExtensions() {
      return ImmutableSet.of(LEAD_FILE_EXTENSION);
    }

    @Override
    public String getName(Properties properties, RepoPath repoPath) {
      return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
    }

    @Override
    @Nullable
    public String getVersion(RepoPath repoPath, Properties properties) {
      // Null when the chart has no chart.version property.
      return getVersionKey().map(versionKey -> valueForKey(properties, versionKey)).orElse(null);
    }

    @Override
    @Nullable
    public String getPkgidSuffix(final RepoPath repoPath, final Properties properties) {
      return getNameKey().map(nameKey -> valueForKey(properties, nameKey)).orElse(null);
    }

  }
}
