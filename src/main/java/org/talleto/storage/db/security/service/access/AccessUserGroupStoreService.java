package org.talleto.storage.db.security.service.access;

/**
 * The users and groups as kept by the access server (no member is called by this program beyond the filter
 * type).
 */
public interface AccessUserGroupStoreService {

    /**
     * A selection of groups; equal filters select the same groups, so a filter can key a cache.
     */
    interface GroupFilter {
    }
}
