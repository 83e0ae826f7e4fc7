/*
 * Runs a property search as one item query. Each criterion becomes a property clause, all joined
 * by AND, and the rows are streamed, filtered by the current user's read permission and turned
 * into item infos. The count returned is the number of results kept, so items the user cannot read
 * are not counted.
 */
package org.talleto.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.api.security.AuthorizationService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.ItemInfoRow;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

/**
 * Item searches as queries over the stored items. No maximum number of results is configured in this
 * program, so every match that the current user may read is returned.
 */
@Service
public class SearchServiceImpl implements SearchService {

    private final AqlService aqlService;
    private final InternalRepositoryService repositoryService;
    private final AuthorizationService authorizationService;

    public SearchServiceImpl(AqlService aqlService, InternalRepositoryService repositoryService,
            AuthorizationService authorizationService) {
        this.aqlService = aqlService;
        this.repositoryService = repositoryService;
        this.authorizationService = authorizationService;
    }

    @Override
    public ItemSearchResults<PropertySearchResult> searchProperty(PropertySearchControls controls) {
        AqlBase.AndClause<AqlApiItem> criteria = AqlBase.and();
        // A fuzzy criterion compares with matches and any other with equals. For example, key a
        // with value 1.0 and no fuzzy flag gives the clause a equals 1.0.
        controls.getCriteria().forEach(criterion -> criteria.append(AqlApiItem.property().property(criterion.key(),
                criterion.fuzzy() ? AqlComparatorEnum.matches : AqlComparatorEnum.equals, criterion.value())));
        // Only repo, path and name are fetched, which is enough to build each row's RepoPath. The
        // full item info is then looked up per readable row.
        AqlApiItem query = AqlApiItem.createWithEmptyResults().filter(criteria)
                .include(AqlApiItem.repo(), AqlApiItem.path(), AqlApiItem.name());
        List<PropertySearchResult> results = new ArrayList<>();
        // Rows are read one by one until nextRawRow returns null, and the try block closes the
        // lazy result even if a row fails.
        try (AqlLazyResult<AqlItem> rows = aqlService.executeQueryLazy(query)) {
            for (Map<String, Object> row = rows.nextRawRow(); row != null; row = rows.nextRawRow()) {
                RepoPath repoPath = new ItemInfoRow(row).getRepoPath();
                if (authorizationService.canRead(repoPath)) {
                    results.add(new PropertySearchResult(repositoryService.getItemInfo(repoPath)));
                }
            }
        }
        return new ItemSearchResults<>(results, results.size());
    }
}
