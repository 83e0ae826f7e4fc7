/*
 * Builds a user record step by step. The constructor creates one user object for the name. Each
 * chained method writes one field into that same object and returns the builder, so calls can
 * follow one another in any order. build then hands out that object. Fields that are never set
 * keep whatever the new user object starts with.
 */
package org.talleto.api.security;

import java.util.Set;

import org.talleto.model.security.UserInfoImpl;
import org.talleto.model.security.UserProperty;
import org.talleto.security.ArtifactoryUserStatus;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.SaltedPassword;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserMFAStatus;

/**
 * Builds a user. Unset fields keep the defaults of a new user: enabled, no rights, no groups.
 */
public class UserInfoBuilder {

    /**
     * This is the only user instance of the builder: every setter call mutates it, and build
     * returns it rather than a copy.
     */
    private final UserInfoImpl user;

    /**
     * The name is fixed here; no later call of the builder changes it.
     */
    public UserInfoBuilder(String username) {
        this.user = new UserInfoImpl(username);
    }

    public UserInfoBuilder email(String email) {
        user.setEmail(email);
        return this;
    }

    public UserInfoBuilder password(SaltedPassword password) {
        user.setPassword(password);
        return this;
    }

    public UserInfoBuilder admin(boolean admin) {
        user.setAdmin(admin);
        return this;
    }

    public UserInfoBuilder groupAdmin(boolean groupAdmin) {
        user.setGroupAdmin(groupAdmin);
        return this;
    }

    public UserInfoBuilder policyViewer(boolean policyViewer) {
        user.setPolicyViewer(policyViewer);
        return this;
    }

    public UserInfoBuilder policyManager(boolean policyManager) {
        user.setPolicyManager(policyManager);
        return this;
    }

    public UserInfoBuilder watchManager(boolean watchManager) {
        user.setWatchManager(watchManager);
        return this;
    }

    public UserInfoBuilder reportsManager(boolean reportsManager) {
        user.setReportsManager(reportsManager);
        return this;
    }

    public UserInfoBuilder updatableProfile(boolean updatableProfile) {
        user.setUpdatableProfile(updatableProfile);
        return this;
    }

    public UserInfoBuilder passwordDisabled(boolean passwordDisabled) {
        user.setPasswordDisabled(passwordDisabled);
        return this;
    }

    public UserInfoBuilder credentialsExpired(boolean credentialsExpired) {
        user.setCredentialsExpired(credentialsExpired);
        return this;
    }

    /**
     * The time and the client address of the last login are set together, so one is never recorded
     * without the other.
     */
    public UserInfoBuilder lastLogin(long lastLoginTimeMillis, String lastLoginClientIp) {
        user.setLastLoginTimeMillis(lastLoginTimeMillis);
        user.setLastLoginClientIp(lastLoginClientIp);
        return this;
    }

    /**
     * The given set is passed straight to the user, so groups added by an earlier call are not
     * merged with it.
     */
    public UserInfoBuilder groups(Set<UserGroupInfo> groups) {
        user.setGroups(groups);
        return this;
    }

    public UserInfoBuilder status(ArtifactoryUserStatus status) {
        user.setStatus(status);
        return this;
    }

    public UserInfoBuilder mfaStatus(UserMFAStatus mfaStatus) {
        user.setMfaStatus(mfaStatus);
        return this;
    }

    public UserInfoBuilder realm(String realm) {
        user.setRealm(realm);
        return this;
    }

    public UserInfoBuilder appliedPermissionsGroups(boolean appliedPermissionsGroups) {
        user.setAppliedPermissionsGroups(appliedPermissionsGroups);
        return this;
    }

    public UserInfoBuilder transientUser(boolean transientUser) {
        user.setTransientUser(transientUser);
        return this;
    }

    /**
     * Marks the user as transient: known for this request only, not stored.
     */
    public UserInfoBuilder transientUser() {
        return transientUser(true);
    }

    public UserInfoBuilder identity(boolean identity) {
        user.setIdentity(identity);
        return this;
    }

    /**
     * Unlike the other methods, this one adds to the user's existing property collection, so
     * repeated calls add several properties rather than replacing one.
     */
    public UserInfoBuilder addProp(UserProperty property) {
        user.getUserProperties().add(property);
        return this;
    }

    /**
     * Because the live object is returned, builder calls made after build still change the
     * returned user, and calling build twice yields the same instance. Callers that need
     * independent users should use a new builder for each.
     */
    public MutableUserInfo build() {
        return user;
    }
}
