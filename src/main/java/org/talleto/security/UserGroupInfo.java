package org.talleto.security;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A group a user belongs to, with the realm the membership comes from ("internal", "ldap"...).
 * Memberships are equal by group name.
 */
@Getter
@ToString
@EqualsAndHashCode(of = "groupName")
public class UserGroupInfo implements Serializable {
    private final String groupName;
    private final String realm;

    public UserGroupInfo(String groupName, String realm) {
        this.groupName = groupName;
        this.realm = realm;
    }
}
