package org.talleto.security;

import org.talleto.addon.AddonsManager;

/**
 * Base of the authentication providers that sign users in through an outside provider.
 */
public abstract class ExternalProviderBase {

    protected final AddonsManager addonsManager;

    protected ExternalProviderBase(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }
}
