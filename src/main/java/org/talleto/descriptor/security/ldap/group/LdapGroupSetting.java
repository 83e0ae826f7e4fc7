package org.talleto.descriptor.security.ldap.group;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One LDAP group setting, by unique name: which LDAP setting it reads from ("enabledLdap") and
 * where and how groups are found there.
 */
@Data
@NoArgsConstructor
public class LdapGroupSetting {
    private String name;
    private String enabledLdap;
    private String groupBaseDn;
    private String groupNameAttribute = "cn";
    private String groupMemberAttribute = "uniqueMember";
    private boolean subTree = true;
    private boolean forceAttributeSearch;
    private String filter = "(objectClass=groupOfNames)";
    private String descriptionAttribute = "description";
    private LdapGroupPopulatorStrategies strategy = LdapGroupPopulatorStrategies.STATIC;
}
