package org.talleto.threadlocal.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import com.jfrog.ph.acl.model.PackageArtifact;

import org.talleto.aql.result.rows.AqlItem;

/**
 * A per-thread cache of item searches across repositories. Within a {@link #runWithCache cache scope}, the
 * first search for a key runs once for all repositories and is kept grouped by repository, so the same search
 * in the other repositories (e.g. the members of a virtual repository) is answered from memory. Outside a scope,
 * and when a search returns more than its limit, every search runs for its repository alone.
 */
@Slf4j
public final class ReposItemsThreadLocalCacheService {

    private static final ThreadLocal<Scope> scope = new ThreadLocal<>();

    private ReposItemsThreadLocalCacheService() {
    }

    /**
     * Loads the items of a search in all repositories; the argument is the limit of items to keep.
     */
    @FunctionalInterface
    public interface ItemsLoader<T, E extends Exception> {
        List<T> load(int limit) throws E;
    }

    /**
     * Runs the work with a cache scope on this thread (a nested call joins the open scope).
     */
    public static <T, E extends Exception> T runWithCache(SupplierWithError<T, E> work) throws E {
        if (scope.get() != null) {
            return work.get();
        }
        scope.set(new Scope());
        try {
            return work.get();
        } finally {
            scope.remove();
        }
    }

    /**
     * The items of the search in the repository.
     *
     * @param key            the search (without the repository)
     * @param allReposLoader the search in all repositories
     * @param limit          at most this many items are kept for a search
     * @param repoLoader     the search in the repository alone
     */
    public static <T, E extends Exception> List<T> getAll(String key, String repoKey,
            ItemsLoader<T, E> allReposLoader, int limit, SupplierWithError<List<T>, E> repoLoader) throws E {
        Scope current = scope.get();
        if (current == null) {
            return repoLoader.get();
        }
        Map<String, List<Object>> byRepo = current.load(key, allReposLoader, limit);
        if (byRepo == null) {
            return repoLoader.get();
        }
        @SuppressWarnings("unchecked")
        List<T> items = (List<T>) (List<?>) byRepo.getOrDefault(repoKey, List.of());
        return new ArrayList<>(items);
    }

    /**
     * Whether the search has items in the repository.
     *
     * @param reposLoader the search in all repositories (one row per repository is enough)
     * @param limit       at most this many rows are kept for a search
     * @param fallback    the answer when the cache cannot tell
     */
    public static <T, E extends Exception> boolean exists(String key, String repoKey, ItemsLoader<T, E> reposLoader,
            int limit, SupplierWithError<Boolean, E> fallback) throws E {
        Scope current = scope.get();
        if (current == null) {
            return fallback.get();
        }
        Map<String, List<Object>> byRepo = current.load(key, reposLoader, limit);
        if (byRepo == null) {
            return fallback.get();
        }
        return byRepo.containsKey(repoKey);
    }

    /**
     * Drops the cached searches of the repository on this thread (its content changed).
     */
    public static void invalidateCache(String repoKey) {
        Scope current = scope.get();
        if (current != null) {
            current.invalidate(repoKey);
        }
    }

    private static String repoKeyOf(Object item) {
        if (item instanceof PackageArtifact artifact) {
            return artifact.getRepoKey();
        }
        if (item instanceof AqlItem aqlItem) {
            return aqlItem.getRepo();
        }
        throw new IllegalArgumentException("Cannot tell the repository of " + item);
    }

    private static class Scope {
        /**
         * Search key -> repository key -> items; a search over the limit is kept as null.
         */
        private final Map<String, Map<String, List<Object>>> searches = new HashMap<>();
        private final Set<String> tooLarge = new HashSet<>();

        <T, E extends Exception> Map<String, List<Object>> load(String key, ItemsLoader<T, E> loader, int limit)
                throws E {
            if (tooLarge.contains(key)) {
                return null;
            }
            Map<String, List<Object>> byRepo = searches.get(key);
            if (byRepo != null) {
                return byRepo;
            }
            List<T> items = loader.load(limit);
            if (items.size() > limit) {
                log.debug("Search '{}' returned {} items, over the cache limit of {}", key, items.size(), limit);
                tooLarge.add(key);
                return null;
            }
            byRepo = new HashMap<>();
            for (T item : items) {
                byRepo.computeIfAbsent(repoKeyOf(item), k -> new ArrayList<>()).add(item);
            }
            searches.put(key, byRepo);
            return byRepo;
        }

        void invalidate(String repoKey) {
            // Every search ran over all repositories, so any of them may now miss items of the repository.
            log.trace("Dropping cached searches after a change in {}", repoKey);
            searches.clear();
            tooLarge.clear();
        }
    }
}
