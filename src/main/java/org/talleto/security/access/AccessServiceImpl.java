package org.talleto.security.access;

import org.jfrog.access.client.model.SamlSetting;

/**
 * The program's {@link AccessService}. Its constants are here; the service itself (over the
 * in-process sign-in server) is added with the security implementation.
 */
public class AccessServiceImpl {

    /**
     * The SAML settings the sign-in server reports while SAML was never configured: integration
     * off, users created on first login, audience restriction checked.
     */
    public static final SamlSetting SAML_DEFAULT_SETTINGS = SamlSetting.builder()
            .enableIntegration(false)
            .autoUserCreation(true)
            .verifyAudienceRestriction(true)
            .build();
}
