/*
 * Accepts every user name, null included, except exactly "_system_". The precomputed hash lets a
 * name with a different hash pass without a string comparison.
 */
package org.talleto.storage.service.constraints;

import org.springframework.stereotype.Component;

/**
 * Criteria allowing users not being '_system_'
 *
 */
@Component
public class NotSystemUserCriteria implements Criteria<String> {

    private static final int USER_SYSTEM_HASH_CODE = "_system_".hashCode();

    @Override
    public boolean meet(String user) {
        return (user == null) || (USER_SYSTEM_HASH_CODE != user.hashCode()) || !"_system_".equals(user);
    }
}
