/*
 * Answers false to the support query and true to isDefault, and holds no state.
 */
package org.talleto.addon.support;

import org.springframework.stereotype.Component;

/**
 * The support-bundle module is not installed.
 */
@Component
public class SupportAddonImpl implements SupportAddon {

    @Override
    public boolean isSupportAddonEnabled() {
        return false;
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
