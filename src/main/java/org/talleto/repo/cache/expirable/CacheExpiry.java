package org.talleto.repo.cache.expirable;

import javax.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.spring.ReloadableBean;

/**
 * Main control point that combines handling the logic of the remote
 * cache artifact validity - whether and how some remote artifact should be served from
 * the local cache or fetched from the remote.
 */
public interface CacheExpiry extends ReloadableBean {

    /**
     * Returns true If the expiration mechanism applies to the artifacts in the given repository.
     * While this is a tri-state property of the repositories, only if it is disabled the artifacts in the repository
     * will not be cached and checked on remote once the expiration period has elapsed.
     */
    boolean isExpirable(RepoType type, String repoKey, @Nonnull String relativePath);

    /**
     * Returns true if the artifact should be considered a metadata artifact.
     * Some Repository Maintenance operations (i.e. cleanup) might take this into consideration.
     * Each implementation might consider a different set of paths as metadata.
     */
    boolean isMetadata(RepoType type, String repoKey, @Nonnull String path);

    /**
     * Returns TRUE if artifact at given location is LOCAL but generated on the fly (i.e. doesn't exist
     * as a physical file on the hard disk - e.g index files or some direct response to a client's request).
     */
    boolean isLocalGenerated(@Nonnull RepoType type, @Nonnull String repoKey, @Nonnull String path);

    /**
     * Returns true if the property should be excluded from mirroring.
     * Implementation of this function may check package communication rules, and exclude from mirroring properties that should
     * be communicated only in the local cluster
     */
    boolean shouldExcludePropertyFromMirroring(@Nonnull RepoType type, @Nonnull String name);
}
