package org.talleto.addon;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.security.access.AccessService;

/**
 * The core services of this installation. The platform administrators are the users that the
 * sign-in server holds as admins.
 */
@Component
public class CoreAddonsImpl implements CoreAddons {

    private final AccessService accessService;

    @Autowired
    public CoreAddonsImpl(AccessService accessService) {
        this.accessService = accessService;
    }

    /**
     * Admins without an email are left out.
     */
    @Override
    public Collection<String> getPlatformAdminUsersEmails() {
        return accessService.getAccessClient().cachedUsers().findAllUserPrincipals().stream()
                .filter(user -> user.userProperties().contains(BuiltInUserProperty.artifactory_admin))
                .map(user -> user.user().getEmail())
                .filter(StringUtils::isNotEmpty)
                .toList();
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
