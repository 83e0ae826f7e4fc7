package org.talleto.repo.cache.expirable;

import java.util.Set;

import jakarta.annotation.Nonnull;

import org.talleto.descriptor.repo.RepoType;

/**
 * Answers the cache expiry and mirroring questions for the package types it serves
 * ({@link #getTypes()}): which cached artifacts expire, which local ones are generated on the fly,
 * and which properties stay out of mirroring.
 */
public abstract class IndexChecker {

    /**
     * @return the package types this checker serves
     */
    public abstract RepoType[] getTypes();

    /**
     * @return true when the cached artifact at {@code path} expires and is checked on the remote again
     */
    public abstract boolean isExpirable(RepoType repoType, String repoKey, @Nonnull String path);

    /**
     * @return true when the local artifact at {@code path} is generated on request, not stored
     */
    public abstract boolean isLocalGenerated(@Nonnull RepoType repoType, @Nonnull String repoKey, @Nonnull String path);

    /**
     * @return the values of the property that may be mirrored (those not excluded)
     */
    public abstract Set<String> excludePropertyValueFromMirroring(@Nonnull String propertyKey,
            @Nonnull Set<String> propValues, RepoType repoType);

    /**
     * @return true when the property stays out of mirroring altogether
     */
    public abstract boolean shouldExcludePropertyFromMirroring(@Nonnull RepoType repoType, @Nonnull String propertyKey);
}
