package org.talleto.descriptor.security.ldap;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One LDAP server setting, by unique key: where the server is, how users are found (a DN pattern
 * or a search) and how found users are treated.
 */
@Data
@NoArgsConstructor
public class LdapSetting {
    private String key;
    private boolean enabled = true;
    private String ldapUrl;
    private String userDnPattern;
    private SearchPattern search;
    private boolean autoCreateUser = true;
    private String emailAttribute = "mail";
    private Boolean ldapPoisoningProtection = Boolean.TRUE;
    private boolean allowUserToAccessProfile;
    private boolean pagingSupportEnabled = true;

    /**
     * A copy of the other setting (its search pattern copied too).
     */
    public LdapSetting(LdapSetting other) {
        this.key = other.key;
        this.enabled = other.enabled;
        this.ldapUrl = other.ldapUrl;
        this.userDnPattern = other.userDnPattern;
        this.search = other.search == null ? null : new SearchPattern(other.search);
        this.autoCreateUser = other.autoCreateUser;
        this.emailAttribute = other.emailAttribute;
        this.ldapPoisoningProtection = other.ldapPoisoningProtection;
        this.allowUserToAccessProfile = other.allowUserToAccessProfile;
        this.pagingSupportEnabled = other.pagingSupportEnabled;
    }
}
