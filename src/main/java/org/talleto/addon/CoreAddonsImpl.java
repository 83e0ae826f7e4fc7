package org.talleto.addon;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The core services of this installation. The sign-in server's client offers no listing of its
 * administrators, so no platform administrator's address is known.
 */
@Component
public class CoreAddonsImpl implements CoreAddons {

    @Override
    public Collection<String> getPlatformAdminUsersEmails() {
        return List.of();
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
