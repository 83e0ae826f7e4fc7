/*
 * LDAP user search whose callers can choose which attributes each search returns.
 */
package org.talleto.security.ldap.search;

import org.springframework.security.ldap.search.LdapUserSearch;

public interface ConfigurableLdapFilter extends LdapUserSearch {

    void setReturningAttributes(String[] returningAttributes);
}
