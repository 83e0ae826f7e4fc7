/*
 * Handles Helm charts stored as OCI images by reusing the Docker provider under the HelmOCI repo
 * type, while overriding the type taken from properties with the plain Helm type.
 */
package org.talleto.metadata.service.provider;

import jakarta.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.springframework.stereotype.Component;

@Component
public class HelmOciMetadataProvider extends DockerMetadataProvider{
  private final static RepoType type = RepoType.HelmOCI;

  public HelmOciMetadataProvider() {
    super(type);
  }

  @Override
  protected String getType(@Nonnull final Properties properties) {
    return RepoType.Helm.getType();
  }
}
