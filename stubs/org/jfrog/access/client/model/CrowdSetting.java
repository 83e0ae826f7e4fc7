// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * Crowd single sign-on settings kept by the sign-in server. An all-default instance means "not
 * configured".
 */
@Value
@Builder(toBuilder = true)
public class CrowdSetting {
    boolean enable;
    String applicationName;
    String password;
    String serverUrl;
    long sessionValidationInterval;
    boolean autoUserCreation;
    boolean useDefaultProxy;
    boolean allowUserToAccessProfile;
    String customCookieTokenKey;
    boolean directAuthentication;
    boolean overrideAllGroupsUponLogin;
}
