// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * One LDAP server setting of the sign-in server, by unique key.
 */
@Value
@Builder(toBuilder = true)
public class LdapSetting {
    String key;
    boolean enabled;
    String ldapUrl;
    String userDnPattern;
    LdapSearchPattern search;
    boolean autoCreateUser;
    String emailAttribute;
    boolean ldapPoisoningProtection;
    boolean allowUserToAccessProfile;
    boolean pagingSupportEnabled;
}
