/*
 * Translates LDAP user settings and LDAP group settings between the org.talleto descriptor model
 * and the Access client model, in both directions. The Access-to-descriptor methods fill new
 * instances through setters. The descriptor-to-Access methods assemble their results with the
 * client model's builders. The methods share no state and can be called in any order. A group's
 * LDAP setting key lives in enabledLdap on the descriptor side and in ldapSettingKey on the Access
 * side, and each direction moves it between the two.
 */
package org.talleto.security.access.convertor;

import lombok.experimental.UtilityClass;

import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.SearchPattern;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.jfrog.access.client.model.LdapSearchPattern;

/**
 * Lombok's UtilityClass makes the class final and gives it a private constructor that throws, so
 * it is used only through its static methods.
 */
@UtilityClass
public class LdapArtifactoryAndAccessConvertor {

    /**
     * Copies the key, URL, flags, email attribute and user DN pattern one to one. It then builds a
     * separate descriptor SearchPattern from the nested search section and attaches it.
     */
    public static LdapSetting convertLdapAccessSettingToArtiFactoryLdapSetting(
            org.jfrog.access.client.model.LdapSetting ldapAccessSetting) {
        LdapSetting ldapSetting = new LdapSetting();
        ldapSetting.setKey(ldapAccessSetting.getKey());
        ldapSetting.setLdapUrl(ldapAccessSetting.getLdapUrl());
        ldapSetting.setEnabled(ldapAccessSetting.isEnabled());
        ldapSetting.setLdapPoisoningProtection(ldapAccessSetting.isLdapPoisoningProtection());
        ldapSetting.setEmailAttribute(ldapAccessSetting.getEmailAttribute());
        ldapSetting.setAutoCreateUser(ldapAccessSetting.isAutoCreateUser());
        ldapSetting.setUserDnPattern(ldapAccessSetting.getUserDnPattern());
        ldapSetting.setPagingSupportEnabled(ldapAccessSetting.isPagingSupportEnabled());
        ldapSetting.setAllowUserToAccessProfile(ldapAccessSetting.isAllowUserToAccessProfile());
        // A new SearchPattern is needed because the two models use different search types. The
        // manager DN and password are copied as given.
        SearchPattern search = new SearchPattern();
        search.setSearchSubTree(ldapAccessSetting.getSearch().isSearchSubTree());
        search.setSearchFilter(ldapAccessSetting.getSearch().getSearchFilter());
        search.setSearchBase(ldapAccessSetting.getSearch().getSearchBase());
        search.setManagerPassword(ldapAccessSetting.getSearch().getManagerPassword());
        search.setManagerDn(ldapAccessSetting.getSearch().getManagerDn());
        ldapSetting.setSearch(search);
        return  ldapSetting;
    }

    /**
     * Builds an Access LdapSetting from a descriptor setting, replacing a missing search section
     * with default search values.
     */
    public static org.jfrog.access.client.model.LdapSetting convertLdapArtifactorySettingToAccessLdapSetting(LdapSetting
                                                                                                                     ldapSetting) {
        // When getSearch() is null, searchBase, managerDn and managerPassword become null.
        // searchSubTree becomes false through the short-circuiting &&, and searchFilter becomes an
        // empty string rather than null.
        LdapSearchPattern ldapSearchPattern = LdapSearchPattern.builder()
                .searchBase(ldapSetting.getSearch() != null ? ldapSetting.getSearch().getSearchBase(): null)
                .searchFilter(ldapSetting.getSearch() != null ? ldapSetting.getSearch().getSearchFilter() : "")
                .searchSubTree(ldapSetting.getSearch() != null && ldapSetting.getSearch().isSearchSubTree())
                .managerDn(ldapSetting.getSearch() != null ? ldapSetting.getSearch().getManagerDn() : null)
                .managerPassword(ldapSetting.getSearch() != null ? ldapSetting.getSearch().getManagerPassword(): null)
                .build();
        return org.jfrog.access.client.model.LdapSetting.builder()
                .ldapUrl(ldapSetting.getLdapUrl())
                .allowUserToAccessProfile(ldapSetting.isAllowUserToAccessProfile())
                .autoCreateUser(ldapSetting.isAutoCreateUser())
                .emailAttribute(ldapSetting.getEmailAttribute())
                .enabled(ldapSetting.isEnabled())
                .key(ldapSetting.getKey())
                .ldapPoisoningProtection(ldapSetting.getLdapPoisoningProtection())
                .userDnPattern(ldapSetting.getUserDnPattern())
                .pagingSupportEnabled(ldapSetting.isPagingSupportEnabled())
                .search(ldapSearchPattern)
                .build();
    }

    /**
     * Copies an Access LDAP group setting onto a new descriptor LdapGroupSetting field by field,
     * then translates the populator strategy between the two enum types.
     */
    public static LdapGroupSetting convertAccessLdapGroupSettingToArtifactoryLdapGroupSetting(org.jfrog.access.client.model.LdapGroupSetting accessLdapGroupSetting) {
        LdapGroupSetting newGroupSetting = new LdapGroupSetting();
        newGroupSetting.setForceAttributeSearch(accessLdapGroupSetting.isForceAttributeSearch());
        newGroupSetting.setGroupBaseDn(accessLdapGroupSetting.getGroupBaseDn());
        newGroupSetting.setGroupMemberAttribute(accessLdapGroupSetting.getGroupMemberAttribute());
        newGroupSetting.setGroupNameAttribute(accessLdapGroupSetting.getGroupNameAttribute());
        newGroupSetting.setFilter(accessLdapGroupSetting.getFilter());
        newGroupSetting.setDescriptionAttribute(accessLdapGroupSetting.getDescriptionAttribute());
        newGroupSetting.setSubTree(accessLdapGroupSetting.isSubTree());
        newGroupSetting.setName(accessLdapGroupSetting.getName());
        // The Access ldapSettingKey is kept in enabledLdap, and the reverse converter reads it
        // back from there.
        newGroupSetting.setEnabledLdap(accessLdapGroupSetting.getLdapSettingKey());
        LdapGroupPopulatorStrategies strategy;
        // DYNAMIC and HIERARCHICAL map by name; any other Access strategy, STATIC included, falls
        // through to STATIC.
        if (accessLdapGroupSetting.getStrategy().equals(org.jfrog.access.client.model.LdapGroupPopulatorStrategies.DYNAMIC)) {
            strategy = LdapGroupPopulatorStrategies.DYNAMIC;
        } else if (accessLdapGroupSetting.getStrategy().equals(org.jfrog.access.client.model.LdapGroupPopulatorStrategies.HIERARCHICAL)) {
            strategy = LdapGroupPopulatorStrategies.HIERARCHICAL;
        } else {
            strategy = LdapGroupPopulatorStrategies.STATIC;
        }
        newGroupSetting.setStrategy(strategy);
        return newGroupSetting;
    }

    public static org.jfrog.access.client.model.LdapGroupSetting convertArtifactoryLdapGroupSettingTOAccessGroupSetting(
            LdapGroupSetting ldapGroupSetting) {
        org.jfrog.access.client.model.LdapGroupPopulatorStrategies strategies;
        // Same mapping with a different fallback: STATIC and DYNAMIC map by name, and every other
        // descriptor strategy becomes HIERARCHICAL. A new enum constant on either side therefore
        // needs both if-chains updated.
        if (ldapGroupSetting.getStrategy().equals(LdapGroupPopulatorStrategies.STATIC)) {
            strategies = org.jfrog.access.client.model.LdapGroupPopulatorStrategies.STATIC;
        } else if (ldapGroupSetting.getStrategy().equals(LdapGroupPopulatorStrategies.DYNAMIC)){
            strategies = org.jfrog.access.client.model.LdapGroupPopulatorStrategies.DYNAMIC;
        } else {
            strategies = org.jfrog.access.client.model.LdapGroupPopulatorStrategies.HIERARCHICAL;
        }
        // Apart from the strategy and enabledLdap, every field copies straight across under the
        // same name.
        return org.jfrog.access.client.model.LdapGroupSetting.builder()
                .strategy(strategies)
                .descriptionAttribute(ldapGroupSetting.getDescriptionAttribute())
                .filter(ldapGroupSetting.getFilter())
                .groupBaseDn(ldapGroupSetting.getGroupBaseDn())
                .forceAttributeSearch(ldapGroupSetting.isForceAttributeSearch())
                .groupMemberAttribute(ldapGroupSetting.getGroupMemberAttribute())
                .groupNameAttribute(ldapGroupSetting.getGroupNameAttribute())
                .name(ldapGroupSetting.getName())
                .ldapSettingKey(ldapGroupSetting.getEnabledLdap())
                .subTree(ldapGroupSetting.isSubTree())
                .build();
    }
}
