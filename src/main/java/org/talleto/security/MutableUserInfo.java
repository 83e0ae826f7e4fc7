/*
 * Adds setters for a user's properties to UserInfo, so a user can be filled in or changed in
 * place.
 */
package org.talleto.security;

import java.util.Set;

import org.talleto.model.security.UserProperty;

/**
 * A user that can be changed.
 */
public interface MutableUserInfo extends UserInfo {

    void setUsername(String username);

    /**
     * The password is set together with its salt as a SaltedPassword, while UserInfo.getPassword
     * returns a plain String. There is no setter for the effective admin flag, which UserInfo
     * reports separately from the stored admin flag.
     */
    void setPassword(SaltedPassword password);

    void setEmail(String email);

    void setAdmin(boolean admin);

    void setGroupAdmin(boolean groupAdmin);

    void setPolicyViewer(boolean policyViewer);

    void setPolicyManager(boolean policyManager);

    void setWatchManager(boolean watchManager);

    void setReportsManager(boolean reportsManager);

    void setUpdatableProfile(boolean updatableProfile);

    void setPasswordDisabled(boolean passwordDisabled);

    void setCredentialsExpired(boolean credentialsExpired);

    void setLastLoginTimeMillis(long lastLoginTimeMillis);

    void setLastLoginClientIp(String lastLoginClientIp);

    void setGroups(Set<UserGroupInfo> groups);

    void setStatus(ArtifactoryUserStatus status);

    void setMfaStatus(UserMFAStatus mfaStatus);

    void setRealm(String realm);

    void setAppliedPermissionsGroups(boolean appliedPermissionsGroups);

    /**
     * SecurityServiceImpl.findOrCreateExternalAuthUser also hands out transient users that are
     * built in memory and never stored.
     */
    void setTransientUser(boolean transientUser);

    void setIdentity(boolean identity);

    void setUserProperties(Set<UserProperty> userProperties);
}
