package org.talleto.security;

import java.util.Set;

import org.talleto.model.security.UserProperty;

/**
 * A user as this program sees it: identity, password, rights, groups and state. For a user logged
 * in with a token, "applied permissions groups" tells that the token grants the permissions of
 * its groups only, and "identity" that the token stands for the user itself.
 */
public interface UserInfo {

    String ANONYMOUS = "anonymous";

    static boolean isAnonymous(String username) {
        return ANONYMOUS.equals(username);
    }

    String getUsername();

    /**
     * @return the password as given at login (plain or encrypted), null if none
     */
    String getPassword();

    String getEmail();

    boolean isAdmin();

    /**
     * @return whether the user has administrator rights, however given
     */
    boolean isEffectiveAdmin();

    boolean isGroupAdmin();

    boolean isPolicyViewer();

    boolean isPolicyManager();

    boolean isWatchManager();

    boolean isReportsManager();

    boolean isUpdatableProfile();

    boolean isPasswordDisabled();

    boolean isCredentialsExpired();

    long getLastLoginTimeMillis();

    String getLastLoginClientIp();

    Set<UserGroupInfo> getGroups();

    ArtifactoryUserStatus getStatus();

    UserMFAStatus getMfaStatus();

    String getRealm();

    boolean isAppliedPermissionsGroups();

    boolean isTransientUser();

    boolean isIdentity();

    Set<UserProperty> getUserProperties();

    default boolean isAnonymous() {
        return isAnonymous(getUsername());
    }
}
