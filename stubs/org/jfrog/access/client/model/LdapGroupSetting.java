// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * One LDAP group setting, by unique name, bound to the LDAP setting it reads from.
 */
@Value
@Builder(toBuilder = true)
public class LdapGroupSetting {
    String name;
    String ldapSettingKey;
    LdapGroupPopulatorStrategies strategy;
    String groupBaseDn;
    String groupNameAttribute;
    String groupMemberAttribute;
    String descriptionAttribute;
    String filter;
    boolean subTree;
    boolean forceAttributeSearch;
}
