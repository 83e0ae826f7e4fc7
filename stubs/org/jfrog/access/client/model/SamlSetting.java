// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * SAML single sign-on settings. An all-default instance means "not configured".
 */
@Value
@Builder(toBuilder = true)
public class SamlSetting {
    boolean enableIntegration;
    String loginUrl;
    String logoutUrl;
    String serviceProviderName;
    String certificate;
    boolean useEncryptedAssertion;
    boolean syncGroups;
    String groupAttribute;
    String emailAttribute;
    boolean autoUserCreation;
    boolean allowUserToAccessProfile;
    boolean autoRedirect;
    boolean verifyAudienceRestriction;
}
