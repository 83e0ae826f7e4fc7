// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * HTTP single sign-on (user name taken from a request variable set by a proxy) settings. An
 * all-default instance means "not configured".
 */
@Value
@Builder(toBuilder = true)
public class HttpSsoSetting {
    boolean httpSsoProxied;
    String remoteUserRequestVariable;
    boolean allowUserToAccessProfile;
    boolean autoCreateUser;
    boolean syncLdapGroups;
}
