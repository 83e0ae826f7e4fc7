package org.talleto.repo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.repo.virtual.VirtualRepo;

/**
 * Represents the nested real repositories of a virtual repository along with their routes.
 * We keep in a map each nested real repository along with a list of possible routes to it.
 */
@Getter
public class NestedRealRepositoriesWithRoutes {

    /**
     * The virtual repository the child repositories and the routes are starting from.
     */
    private final VirtualRepo parent;

    /**
     * each real repository (local or remote) and a list of all possible routes that leads to it from the parent
     * virtual repository. a route is basically a list of virtual repositories.
     */
    private final Map<RealRepo<?, ?>, List<List<VirtualRepo>>> paths = new HashMap<>();

    public NestedRealRepositoriesWithRoutes(VirtualRepo parent) {
        this.parent = parent;
    }

    /**
     * Resolve recursively all real repositories the given virtual repository is pointing to as well as the
     * routes to reach them
     *
     * @param parent    The virtual repository
     * @param forPath          The path of the artifact we want to resolve the repositories for,
     *                         to filter in only the relevant nested children.
     * @param virtualParents Set of known parent-virtual repository on the route so we can detect circular dependencies
     * @param nestedRepositoriesCache Collects the resolved virtual repositories by key.
     * @return The real repositories and list of routes that lead to them from {@param parent}.
     * if the return value is null it means we identified a circular route or the path pattern doesn't match,
     * and the repository shall be ignored.
     */
    public static NestedRealRepositoriesWithRoutes resolveNestedRepositories(VirtualRepo parent, String forPath,
                                                                            Set<VirtualRepo> virtualParents,
                                                                            Map<String, NestedRealRepositoriesWithRoutes> nestedRepositoriesCache) {
        if (parent == null) {
            throw new ItemNotFoundRuntimeException("Parent virtual repository cannot be null");
        }
        // Protection from cyclic dependencies between a virtual repository and its parent in the chain
        if (!virtualParents.add(parent)) {
            // Entries are removed from virtualParents once a virtual's children are resolved, so
            // a virtual reached again through a sibling branch is resolved again.
            return null;
        }
        // The pattern check gets forPath with '/' appended as the repo path. On a mismatch this
        // virtual and its whole subtree are dropped.
        if (!parent.isPathPatternValid(InternalRepoPathFactory.create(parent.getKey(), forPath + '/'), forPath)) {
            return null;
        }
        NestedRealRepositoriesWithRoutes result = new NestedRealRepositoriesWithRoutes(parent);

        // this means parent virtual repository old value should be replaced with {@param parent}
        // in case we find a cyclic dependency.
        nestedRepositoriesCache.put(parent.getKey(), result);

        // the results of the current layer children are collected separately and merged into the cache
        // after iterating all of them.
        Map<String, NestedRealRepositoriesWithRoutes> tempCache = new HashMap<>();

        for (Repo child : getRepoChildren(parent)) {
            if (child.isReal()) {
                // A direct real child gets an empty route, meaning no virtual repo lies between it
                // and the parent.
                result.addRealRepo((RealRepo<?, ?>) child, new ArrayList<>());
            } else {
                VirtualRepo virtualChild = (VirtualRepo) child;
                // computeIfAbsent stores nothing when the nested result is null. Skipped virtuals
                // therefore never reach tempCache or the shared cache.
                NestedRealRepositoriesWithRoutes nested = tempCache.computeIfAbsent(
                        child.getKey(),
                        (x) -> resolveNestedRepositories(virtualChild, forPath, virtualParents, nestedRepositoriesCache)
                );

                result.addVirtualRepo(virtualChild, nested);
            }
        }

        // Non-null child results overwrite any existing cache entries with the same keys.
        nestedRepositoriesCache.putAll(tempCache);
        virtualParents.remove(parent);
        return result;
    }

    /**
     * A HashSet is used, so child order is lost and repos that are equal across the three lists
     * appear once.
     */
    private static Set<Repo> getRepoChildren(VirtualRepo virtualRepo) {
        var locals = virtualRepo.getLocalRepositories();
        var remotes = virtualRepo.getRemoteRepositories();
        var virtuals = virtualRepo.getVirtualRepositories();
        Set<Repo> childrens = new HashSet<>();
        childrens.addAll(locals);
        childrens.addAll(remotes);
        childrens.addAll(virtuals);
        return childrens;
    }

    /**
     * One real repo can collect several routes, one per distinct way of reaching it.
     */
    public void addRealRepo(RealRepo<?, ?> repo, List<VirtualRepo> route) {
        this.paths.computeIfAbsent(repo, x -> new ArrayList<>()).add(route);
    }

    /**
     * Prepends virtualChild to every route in nested. For example, repo R reached via [V2] inside
     * nested becomes [V1, V2] when V1 is added.
     */
    public void addVirtualRepo(VirtualRepo virtualChild, NestedRealRepositoriesWithRoutes nested) {
        // A null result (cycle or pattern mismatch) or an empty result adds nothing.
        if(nested == null || nested.getPaths().isEmpty()) {
            return;
        }
        for (Map.Entry<RealRepo<?, ?>, List<List<VirtualRepo>>> entry : nested.paths.entrySet()) {
            var child = entry.getKey();

            for (List<VirtualRepo> childRoute : entry.getValue()) {
                List<VirtualRepo> newRoute = new ArrayList<>();
                newRoute.add(virtualChild);
                newRoute.addAll(childRoute);
                this.paths.computeIfAbsent(child, a -> new ArrayList<>()).add(newRoute);
            }
        }
    }

    public List<List<VirtualRepo>> getRoutesByRepoKey(String repoKey) {
        // A missing key yields a new empty list. A found key returns the internal route list
        // itself.
        return this.paths.keySet().stream().filter(repo -> repo.getKey().equals(repoKey)).map(this.paths::get).findFirst().orElse(new ArrayList<>());
    }

    public List<String> getLocalReposKeys(){
        return this.paths.keySet().stream().filter(Repo::isLocal).map(Repo::getKey).toList();
    }

    public List<String> getRemoteReposKeys(){
        return this.paths.keySet().stream().filter(realRepo -> !realRepo.isLocal() && realRepo.isReal()).map(Repo::getKey).toList();
    }
}
