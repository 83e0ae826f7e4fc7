/*
 * Holds one user's account data: name, salted password, e-mail, role flags, last login, groups,
 * status, realm and custom properties. Lombok @Data supplies the remaining getters and setters,
 * along with equals, hashCode and toString over all the fields. Groups and properties start as
 * empty insertion-ordered sets, and their setters copy the given set and treat null as empty.
 * Status starts as ENABLED and the MFA status as NONE.
 */
package org.talleto.model.security;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;

import org.talleto.security.ArtifactoryUserStatus;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.SaltedPassword;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserMFAStatus;

/**
 * The plain user model behind {@link org.talleto.api.security.UserInfoBuilder}.
 */
@Data
public class UserInfoImpl implements MutableUserInfo, Serializable {
    private String username;
    private SaltedPassword saltedPassword;
    private String email;
    private boolean admin;
    private boolean groupAdmin;
    private boolean policyViewer;
    private boolean policyManager;
    private boolean watchManager;
    private boolean reportsManager;
    private boolean updatableProfile;
    private boolean passwordDisabled;
    private boolean credentialsExpired;
    private long lastLoginTimeMillis;
    private String lastLoginClientIp;
    private Set<UserGroupInfo> groups = new LinkedHashSet<>();
    private ArtifactoryUserStatus status = ArtifactoryUserStatus.ENABLED;
    private UserMFAStatus mfaStatus = UserMFAStatus.NONE;
    private String realm;
    private boolean appliedPermissionsGroups;
    private boolean transientUser;
    private boolean identity;
    private Set<UserProperty> userProperties = new LinkedHashSet<>();

    public UserInfoImpl(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        // The raw password is read from the salted password, so a user without one gets null
        // instead of an exception.
        return saltedPassword == null ? null : saltedPassword.getPassword();
    }

    @Override
    public void setPassword(SaltedPassword password) {
        this.saltedPassword = password;
    }

    @Override
    public boolean isEffectiveAdmin() {
        // Only the admin flag counts here; groupAdmin and the manager flags do not make a user an
        // effective admin.
        return admin;
    }

    @Override
    public void setGroups(Set<UserGroupInfo> groups) {
        // The copy keeps the caller's set separate from this user, and a null set becomes empty.
        this.groups = groups == null ? new LinkedHashSet<>() : new LinkedHashSet<>(groups);
    }

    @Override
    public void setUserProperties(Set<UserProperty> userProperties) {
        this.userProperties = userProperties == null ? new LinkedHashSet<>() : new LinkedHashSet<>(userProperties);
    }
}
