package org.talleto.addon;

import org.talleto.common.addon.Addon;
import org.talleto.entitlement.EntitlementType;

/**
 * Hands out the addons of the running server and answers licence questions from the installed
 * licence.
 */
public interface AddonsManager {

    /**
     * @return the addon bean of the given type; never null
     */
    <T extends Addon> T addonByType(Class<T> type);

    /**
     * @return true only if the installed licence grants the entitlement
     */
    boolean isEntitled(EntitlementType entitlementType);

    /**
     * @return true only if the installed licence supports the addon
     */
    boolean isAddonSupported(AddonType addonType);

    /**
     * @return true if the installed licence is a partner licence
     */
    boolean isPartnerLicense();
}
