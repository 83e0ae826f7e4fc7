package org.talleto.security;

import java.util.Map;

import org.talleto.storage.db.security.service.access.AccessUserGroupStoreService;

/**
 * A special cache for {@link AccessUserGroupStoreService.GroupFilter} based lookups.
 */
public interface FilterBasedGroupsCache {
    /**
     * Gets a groups map from the cache according to the provided {@code filter}.
     *
     * @param filter a filter to match groups to
     * @return a groups map
     */
    Map<String, GroupInfo> getGroupsByFilter(AccessUserGroupStoreService.GroupFilter filter);

    /**
     * Invalidates the groups by filters entries in the cache
     */
    void invalidate();
}
