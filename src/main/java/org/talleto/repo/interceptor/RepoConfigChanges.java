package org.talleto.repo.interceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoDetailsType;

/**
 * A set of repository config changes, grouped by repository kind. It is a live view over the given
 * map: changes added here land in the map (in a mutable list), and changes that interceptors put
 * into the map are seen by later filters.
 */
public class RepoConfigChanges {

    private final Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges;

    /**
     * @param mutableRepoConfigChanges changes per repository kind; kept (not copied), so it must be
     *                                 mutable for {@link #add}
     */
    public RepoConfigChanges(Map<RepoDetailsType, List<RepoConfigChange>> mutableRepoConfigChanges) {
        this.mutableRepoConfigChanges = Objects.requireNonNull(mutableRepoConfigChanges, "repo config changes");
    }

    /**
     * A change set of one change.
     */
    public RepoConfigChanges(RepoConfigChange repoConfigChange) {
        this(new HashMap<>());
        add(repoConfigChange);
    }

    /**
     * @return the map underneath: changes per repository kind
     */
    public Map<RepoDetailsType, List<RepoConfigChange>> getMutableRepoConfigChanges() {
        return mutableRepoConfigChanges;
    }

    /**
     * Adds a change under the kind of its config (new config first, else old config).
     */
    public void add(RepoConfigChange repoConfigChange) {
        RepoDetailsType repoType = repoConfigChange.getRepoType();
        if (repoType == null) {
            throw new IllegalArgumentException("Repo config change of '" + repoConfigChange.getRepoKey()
                    + "' has no config to take the repository kind from");
        }
        List<RepoConfigChange> changes = mutableRepoConfigChanges.get(repoType);
        if (changes == null) {
            changes = new ArrayList<>();
            mutableRepoConfigChanges.put(repoType, changes);
        }
        try {
            changes.add(repoConfigChange);
        } catch (UnsupportedOperationException e) {
            // the caller gave an immutable list: replace it by a mutable copy
            List<RepoConfigChange> mutableChanges = new ArrayList<>(changes);
            mutableChanges.add(repoConfigChange);
            mutableRepoConfigChanges.put(repoType, mutableChanges);
        }
    }

    /**
     * @return true while a repositories import is running
     */
    public boolean isImport() {
        ArtifactoryContext context = ContextHelper.get();
        return context != null && context.isReposImportInProgress();
    }

    /**
     * @return the changes (of any kind) whose action is one of {@code actions}
     */
    public List<RepoConfigChange> filterBy(ConfigAction... actions) {
        Set<ConfigAction> wanted = toSet(actions);
        return filter(mutableRepoConfigChanges.values(), change -> wanted.contains(change.getConfigAction()));
    }

    /**
     * @return the changes of kind {@code repoType}
     */
    public List<RepoConfigChange> filterBy(RepoDetailsType repoType) {
        return filter(changesOf(repoType), change -> true);
    }

    /**
     * @return the changes of kind {@code repoType} whose action is {@code action}
     */
    public List<RepoConfigChange> filterBy(ConfigAction action, RepoDetailsType repoType) {
        return filter(changesOf(repoType), change -> change.getConfigAction() == action);
    }

    /**
     * @return the changes of kind {@code repoType} whose action is one of {@code actions}
     */
    public List<RepoConfigChange> filterBy(RepoDetailsType repoType, ConfigAction... actions) {
        Set<ConfigAction> wanted = toSet(actions);
        return filter(changesOf(repoType), change -> wanted.contains(change.getConfigAction()));
    }

    /**
     * @return the changes of kind {@code repoType} and package type {@code packageType} whose action
     * is {@code action}
     */
    public List<RepoConfigChange> filterBy(ConfigAction action, RepoDetailsType repoType, RepoType packageType) {
        return filter(changesOf(repoType),
                change -> change.getConfigAction() == action && change.getPackageType() == packageType);
    }

    private Collection<List<RepoConfigChange>> changesOf(RepoDetailsType repoType) {
        List<RepoConfigChange> changes = mutableRepoConfigChanges.get(repoType);
        return changes == null ? List.of() : List.of(changes);
    }

    private static List<RepoConfigChange> filter(Collection<List<RepoConfigChange>> lists,
            Predicate<RepoConfigChange> predicate) {
        List<RepoConfigChange> result = new ArrayList<>();
        for (List<RepoConfigChange> changes : lists) {
            if (changes == null) {
                continue;
            }
            for (RepoConfigChange change : changes) {
                if (change != null && predicate.test(change)) {
                    result.add(change);
                }
            }
        }
        return result;
    }

    private static Set<ConfigAction> toSet(ConfigAction... actions) {
        Set<ConfigAction> set = EnumSet.noneOf(ConfigAction.class);
        set.addAll(Arrays.asList(actions));
        return set;
    }
}
