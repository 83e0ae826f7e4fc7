package org.talleto.storage.db.security.service.access;

import org.jfrog.access.model.Realm;

/**
 * Maps groups and realms of the access server to the program's.
 */
public final class GroupMapper {

    private GroupMapper() {
    }

    /**
     * The realm's name, or null for no realm.
     */
    public static String fromAccessRealm(Realm realm) {
        return realm == null ? null : realm.getName();
    }
}
