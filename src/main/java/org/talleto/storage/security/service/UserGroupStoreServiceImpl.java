/*
 * Reads and changes users through the access client's cached users client, which is fetched again
 * on every call. A lookup by name converts the found principal to a user descriptor. A lookup by
 * property takes the first user whose custom data matches and then looks that user up again by
 * name. Adding and deleting a property both go through a single custom-data update.
 */
package org.talleto.storage.security.service;

import jakarta.annotation.Nullable;

import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.util.AccessAuthProviderUtils;
import org.jfrog.access.client.user.UsersClient;
import org.jfrog.access.rest.user.User;
import org.springframework.stereotype.Service;

/**
 * The users as the sign-in server keeps them; a user's properties are its custom data there.
 */
@Service
public class UserGroupStoreServiceImpl implements UserGroupStoreService {

    private final AccessService accessService;

    public UserGroupStoreServiceImpl(AccessService accessService) {
        this.accessService = accessService;
    }

    /**
     * Nothing is kept in a field, so each method uses whatever client the access service returns
     * at the moment of the call.
     */
    private UsersClient users() {
        return accessService.getAccessClient().cachedUsers();
    }

    @Nullable
    @Override
    public UserInfo findUser(String username) {
        return users().findUserPrincipal(username)
                .map(principal -> AccessAuthProviderUtils.toArtifactoryUser(principal, null).getDescriptor())
                .orElse(null);
    }

    @Nullable
    @Override
    public UserInfo findUserByProperty(String key, String value, boolean exactKeyMatch) {
        // When several users carry the property, only the first in the order the client returns is
        // used.
        return users().findUsersByCustomData(key, value, exactKeyMatch).stream().findFirst()
                .map(User::getUsername).map(this::findUser).orElse(null);
    }

    @Override
    public boolean addUserProperty(String username, String key, String value) {
        return users().updateCustomData(username, key, value);
    }

    @Override
    public boolean deleteUserProperty(String username, String key) {
        // A property is deleted by setting its value to null. The result is whatever the client
        // reports for that update.
        return users().updateCustomData(username, key, null);
    }
}
