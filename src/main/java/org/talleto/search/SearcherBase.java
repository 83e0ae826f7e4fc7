package org.talleto.search;

import java.util.List;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchControls;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.search.VfsBoolType;
import org.talleto.sapi.search.VfsQuery;
import org.talleto.sapi.search.VfsQueryService;

/**
 * A search over the stored items. The services come from the running program's context, so a
 * searcher is made with {@code new} for each search. No maximum number of results is configured in
 * this program: by default every match is returned.
 *
 * @param <C> what the search looks for
 * @param <R> one result
 */
public abstract class SearcherBase<C extends SearchControls, R> {

    public abstract ItemSearchResults<R> doSearch(C controls);

    public abstract long doCount(C controls);

    protected long getLimit(C controls) {
        return Integer.MAX_VALUE;
    }

    protected InternalRepositoryService getRepoService() {
        return ContextHelper.get().beanForType(InternalRepositoryService.class);
    }

    /**
     * @return a query scoped to the selected repositories (all when none is selected)
     */
    protected VfsQuery createQuery(C controls) {
        VfsQuery query = ContextHelper.get().beanForType(VfsQueryService.class).createQuery();
        List<String> repoKeys = controls.getSelectedRepoForSearch();
        if (repoKeys != null && !repoKeys.isEmpty()) {
            query.startGroup();
            repoKeys.forEach(repoKey -> query.prop("repo").val(repoKey).nextBool(VfsBoolType.OR));
            query.endGroup();
        }
        return query;
    }

    /**
     * A found item is returned only when the current user may read it.
     */
    protected boolean isResultAcceptable(RepoPath repoPath, LocalRepo<?, ?> repo) {
        return ContextHelper.get().beanForType(AuthorizationService.class).canRead(repoPath);
    }
}
