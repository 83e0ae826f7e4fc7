package org.talleto.descriptor.security.ldap;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How an LDAP setting finds users: filter (e.g. "uid={0}"), base, sub-tree search and the manager
 * account that searches.
 */
@Data
@NoArgsConstructor
public class SearchPattern {
    private String searchFilter;
    private String searchBase;
    private boolean searchSubTree = true;
    private String managerDn;
    private String managerPassword;

    public SearchPattern(SearchPattern other) {
        this.searchFilter = other.searchFilter;
        this.searchBase = other.searchBase;
        this.searchSubTree = other.searchSubTree;
        this.managerDn = other.managerDn;
        this.managerPassword = other.managerPassword;
    }
}
