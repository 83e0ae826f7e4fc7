/*
 * Answers cache expiry and mirroring questions for a package type by asking the IndexChecker beans
 * whose getTypes array holds that type. A question is true as soon as any such checker says yes,
 * and false when no checker serves the type. The metadata question is answered by the very same
 * check as expirability.
 */
package org.talleto.repo.cache.expirable;

import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.descriptor.repo.RepoType;

/**
 * Asks the {@link IndexChecker} beans that serve the package type; a type that none serves has no expirable,
 * metadata, generated or unmirrored items. Expirable items are the metadata (the indexes fetched again).
 */
@Component
public class CacheExpiryImpl implements CacheExpiry {

    private final ObjectProvider<IndexChecker> checkers;

    @Autowired
    public CacheExpiryImpl(ObjectProvider<IndexChecker> checkers) {
        this.checkers = checkers;
    }

    private Stream<IndexChecker> checkersOf(RepoType type) {
        // orderedStream yields the checker beans in their declared order, and the filter keeps
        // those listing the type; anyMatch in the callers then stops at the first checker
        // answering yes.
        return checkers.orderedStream().filter(checker -> ArrayUtils.contains(checker.getTypes(), type));
    }

    @Override
    public boolean isExpirable(RepoType type, String repoKey, @Nonnull String relativePath) {
        return checkersOf(type).anyMatch(checker -> checker.isExpirable(type, repoKey, relativePath));
    }

    @Override
    public boolean isMetadata(RepoType type, String repoKey, @Nonnull String path) {
        return isExpirable(type, repoKey, path);
    }

    @Override
    public boolean isLocalGenerated(@Nonnull RepoType type, @Nonnull String repoKey, @Nonnull String path) {
        return checkersOf(type).anyMatch(checker -> checker.isLocalGenerated(type, repoKey, path));
    }

    @Override
    public boolean shouldExcludePropertyFromMirroring(@Nonnull RepoType type, @Nonnull String name) {
        return checkersOf(type).anyMatch(checker -> checker.shouldExcludePropertyFromMirroring(type, name));
    }
}
