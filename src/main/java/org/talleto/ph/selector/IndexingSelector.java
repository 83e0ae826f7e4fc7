package org.talleto.ph.selector;

import jakarta.annotation.Nullable;

/**
 * Starts package index recalculation for a repository, or for one path in it.
 */
public interface IndexingSelector {

    /**
     * A blank path reindexes the whole repository. Throws when the caller may not manage the
     * repository path.
     */
    void reindex(String repoKey, @Nullable String path) throws Exception;
}
