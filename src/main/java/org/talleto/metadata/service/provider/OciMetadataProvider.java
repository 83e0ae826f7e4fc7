/*
 * Handles OCI repositories by reusing the Docker provider with the OCI repo type. It overrides
 * only pkgid resolution, so that OCI packages carry the Docker type as their pkgid prefix.
 */
package org.talleto.metadata.service.provider;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.repo.RepoType;
import org.springframework.stereotype.Component;

/**
 * Metadata provider implementation for OCI type repository.
 */
@Component
public class OciMetadataProvider extends DockerMetadataProvider {
    private static final RepoType type = RepoType.OCI;

    public OciMetadataProvider() {
        this(type);
    }

    /**
     * Lets subclasses pass their own repo type through to the Docker provider.
     */
    protected OciMetadataProvider(RepoType type) {
        super(type);
    }

    // OCI packages get the docker pkgId prefix.
    @Override
    MetadataResolver pkgIdResolver() {
        // For a suffix "library/app", the pkgid becomes the Docker type string plus
        // "://library/app", trimmed to MAX_FIELD_LENGTH. A null or blank suffix leaves the pkgid
        // unset.
        return (bom, properties, fileInfo, statsInfo) -> {
            String pkgidSuffix = typeSpecificMetadataTemplate.getPkgidSuffix(fileInfo.getRepoPath(), properties);
            if (StringUtils.isNotBlank(pkgidSuffix)) {
                bom.setPkgid(trimToSize(RepoType.Docker.getType() + "://" + pkgidSuffix, MAX_FIELD_LENGTH));
            }
        };
    }
}
