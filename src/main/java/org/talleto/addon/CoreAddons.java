package org.talleto.addon;

import java.util.Collection;

import org.talleto.common.addon.Addon;

/**
 * Core services offered as an addon.
 */
public interface CoreAddons extends Addon {

    /**
     * @return the e-mail addresses of the platform administrators (empty when none is known)
     */
    Collection<String> getPlatformAdminUsersEmails();
}
