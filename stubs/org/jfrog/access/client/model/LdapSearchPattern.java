// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * How an LDAP setting finds users: filter, base, sub-tree search and the manager account.
 */
@Value
@Builder(toBuilder = true)
public class LdapSearchPattern {
    String searchFilter;
    String searchBase;
    boolean searchSubTree;
    String managerDn;
    String managerPassword;
}
