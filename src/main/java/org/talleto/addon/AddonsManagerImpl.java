package org.talleto.addon;

import lombok.RequiredArgsConstructor;

import org.talleto.addon.license.EdgeBlockedAddon;
import org.talleto.common.addon.Addon;
import org.talleto.entitlement.Entitlement;
import org.talleto.entitlement.EntitlementType;
import org.talleto.util.UnsupportedByLicenseException;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Hands out the addon beans of the context. No licence is installed (this program has no way to install one),
 * so no entitlement is granted, no licensed addon is supported and the licence is no partner licence; an addon
 * whose type names an entitlement is refused.
 */
@Component
@RequiredArgsConstructor
public class AddonsManagerImpl implements AddonsManager {

    private final ApplicationContext context;

    @Override
    public <T extends Addon> T addonByType(Class<T> type) {
        Entitlement entitlement = type.getAnnotation(Entitlement.class);
        if (entitlement != null && !isEntitled(entitlement.value())) {
            throw new UnsupportedByLicenseException(type.getSimpleName() + " requires the " + entitlement.value() +
                    " entitlement, which the installed licence does not grant");
        }
        if (type.isAnnotationPresent(EdgeBlockedAddon.class) && isEntitled(EntitlementType.EDGE)) {
            throw new UnsupportedByLicenseException(type.getSimpleName() + " is not available on an edge installation");
        }
        return context.getBean(type);
    }

    @Override
    public boolean isEntitled(EntitlementType entitlementType) {
        return false;
    }

    @Override
    public boolean isAddonSupported(AddonType addonType) {
        return false;
    }

    @Override
    public boolean isPartnerLicense() {
        return false;
    }
}
