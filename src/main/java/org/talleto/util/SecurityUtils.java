package org.talleto.util;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.model.Realm;
import org.talleto.api.context.ContextHelper;
import org.talleto.config.AccessConfigMapUtils;
import org.talleto.security.access.AccessService;

/**
 * Guards against locking everybody out: basic (user name and password) authentication may only be
 * off while an outside sign-in provider (LDAP, SAML, Crowd, OAuth) is on.
 */
@Slf4j
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * True when at least one outside sign-in provider is enabled.
     */
    public static boolean isAnyExternalAuthEnabled() {
        AccessService accessService = accessService();
        return accessService.isOAuthEnabled()
                || accessService.isRealmAuthenticationEnabled(Realm.LDAP)
                || accessService.isRealmAuthenticationEnabled(Realm.SAML)
                || accessService.isRealmAuthenticationEnabled(Realm.CROWD);
    }

    /**
     * Turns basic authentication back on when it is off and no outside provider could sign anybody
     * in.
     */
    public static void forceEnableBasicAuthIfNeeded() {
        AccessService accessService = accessService();
        if (!accessService.isBasicAuthenticationEnabled() && !isAnyExternalAuthEnabled()) {
            log.warn("Basic authentication is disabled while no external authentication provider is enabled: "
                    + "enabling basic authentication");
            Map<String, Object> accessMap = new HashMap<>();
            AccessConfigMapUtils.addBasicAuthenticationEnabled(true, accessMap);
            accessService.updateConfigurationModel(accessMap);
        }
    }

    private static AccessService accessService() {
        return ContextHelper.get().beanForType(AccessService.class);
    }
}
