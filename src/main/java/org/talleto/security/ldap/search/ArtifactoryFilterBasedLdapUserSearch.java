/*
 * LDAP user search by filter under a search base. The constructor passes everything to the Spring
 * Security parent, and the parent's setter for returning attributes satisfies the interface.
 */
package org.talleto.security.ldap.search;

import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;

public class ArtifactoryFilterBasedLdapUserSearch extends FilterBasedLdapUserSearch implements ConfigurableLdapFilter {

    public ArtifactoryFilterBasedLdapUserSearch(String searchBase, String searchFilter, BaseLdapPathContextSource contextSource) {
        super(searchBase, searchFilter, contextSource);
    }
}
