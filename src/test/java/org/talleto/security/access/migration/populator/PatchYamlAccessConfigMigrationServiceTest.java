/*
 * Parses YAML text into nested maps, runs the migration on them, and then checks two things: what
 * is left in the map, and what the sign-in server now returns through AccessService. The migration
 * removes each section it moves from the map, leaves unknown keys in place, and returns a count.
 * Both tests share one program started in start, so settings stored by one test are still there
 * when the next one runs. The second test therefore measures the stored LDAP list at run time
 * instead of assuming a fixed size.
 */
package org.talleto.security.access.migration.populator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;
import org.jfrog.access.client.model.OAuthSetting;

/**
 * The security sections of a YAML configuration patch moved to the sign-in server by every
 * migration handler of the started program.
 */
class PatchYamlAccessConfigMigrationServiceTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static AccessService access;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        access = program.bean(AccessService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Jackson fills untyped maps with mutable LinkedHashMap instances, which the migration needs
     * because it removes the sections it moves.
     */
    static Map<String, Object> yaml(String text) throws Exception {
        return new ObjectMapper(new YAMLFactory()).readValue(text, new TypeReference<Map<String, Object>>() {
        });
    }

    @Test
    void securitySectionsMoveToTheSignInServer() throws Exception {
        // keptHere is not a known security section, so it must survive the migration as the only
        // key left.
        Map<String, Object> config = yaml("""
                security:
                  anonAccessEnabled: true
                  userLockPolicy: {enabled: true, loginAttempts: 4}
                  ldapSettings:
                    corp:
                      enabled: true
                      ldapUrl: ldap://ldap.example.org:389/dc=example,dc=org
                      autoCreateUser: false
                      search: {searchBase: ou=people, searchFilter: "(uid={0})", managerDn: cn=reader}
                  ldapGroupSettings:
                    corp-groups: {enabledLdap: corp, groupBaseDn: ou=groups, strategy: DYNAMIC}
                  samlSettings: {enableIntegration: true, loginUrl: "https://idp.example.org/login", noAutoUserCreation: true}
                  crowdSettings: {enableIntegration: true, serverUrl: "https://crowd.example.org", noAutoUserCreation: false}
                  httpSsoSettings: {httpSsoProxied: true, remoteUserRequestVariable: REMOTE_USER, noAutoUserCreation: true}
                  oauthSettings:
                    enableIntegration: true
                    persistUsers: true
                    oauthProvidersSettings:
                      ghe: {enabled: true, providerType: github, id: app-id, secret: app-secret, domain: example-org}
                  keptHere: 1
                """);
        // 28 is the number of leaf values under the moved sections: 1 anon + 2 lock policy + 6
        // LDAP + 3 group + 3 SAML + 3 Crowd + 3 HTTP SSO + 2 OAuth + 5 provider.
        int moved = new PatchYamlAccessConfigMigrationService().migrate(config);

        // The moved sections are gone from the map, but the security map itself stays with the
        // unmoved key.
        assertEquals(Map.of("keptHere", 1), config.get("security"));
        assertEquals(28, moved);
        assertTrue(program.bean(SecurityService.class).isAnonAccessEnabled());
        // The value comes back as some Number type, so it is compared through intValue.
        assertEquals(4, ((Number) access.getConfigurationValue("security.userLockPolicy.loginAttempts")).intValue());

        LdapSetting ldap = access.getLdapSettings().getFirst();
        assertEquals("ldap://ldap.example.org:389/dc=example,dc=org", ldap.getLdapUrl());
        assertFalse(ldap.isAutoCreateUser());
        assertEquals("(uid={0})", ldap.getSearch().getSearchFilter());
        assertEquals("cn=reader", ldap.getSearch().getManagerDn());
        LdapGroupSetting group = access.getLdapGroupSettings().getFirst();
        assertEquals("corp", group.getEnabledLdap());
        assertEquals(LdapGroupPopulatorStrategies.DYNAMIC, group.getStrategy());

        assertTrue(access.getSamlSettings().isEnableIntegration());
        // The negative YAML flags are stored inverted: noAutoUserCreation true becomes false here,
        // and false under crowdSettings becomes true.
        assertFalse(access.getSamlSettings().isAutoUserCreation());
        assertTrue(access.getCrowdSettings().orElseThrow().isAutoUserCreation());
        assertFalse(access.getHttpSsoSettings().orElseThrow().isAutoCreateUser());
        assertEquals("REMOTE_USER", access.getHttpSsoSettings().orElseThrow().getRemoteUserRequestVariable());

        assertTrue(access.isOAuthEnabled());
        OAuthSetting ghe = access.getAllOAuthSettings().getFirst();
        assertEquals("example-org", ghe.getDomain());
        // True although the provider entry sets no such flag; the only matching input is
        // persistUsers: true in the general OAuth section.
        assertTrue(ghe.isAutoUserCreation());
        // The stored client secret differs from the plain value given in the YAML.
        assertNotEquals("app-secret", ghe.getClientSecret());
    }

    @Test
    void emptySectionsDeleteWhatIsStoredAndRefuseWhenNothingIs() throws Exception {
        access.upsertLdapSettings(List.of(ldapSetting("one"), ldapSetting("two")));
        // Java evaluates arguments left to right, so the expected size is read before migrate
        // runs; an empty section deletes every stored LDAP setting and returns how many it
        // removed.
        assertEquals(access.getLdapSettings().size(), new PatchYamlAccessConfigMigrationService().migrate(yaml("security: {ldapSettings: {}}")));
        assertTrue(access.getLdapSettings().isEmpty());
        // With nothing left to delete, the same empty section is refused instead of counting zero.
        assertThrows(IllegalArgumentException.class,
                () -> new PatchYamlAccessConfigMigrationService().migrate(yaml("security: {ldapSettings: {}}")));
        // A provider entry that gives only a providerType is refused.
        assertThrows(IllegalArgumentException.class, () -> new PatchYamlAccessConfigMigrationService()
                .migrate(yaml("security: {oauthSettings: {oauthProvidersSettings: {gh: {providerType: github}}}}")));
        // A document with no security section moves nothing and returns 0 without failing.
        assertEquals(0, new PatchYamlAccessConfigMigrationService().migrate(yaml("other: {}")));
    }

    static LdapSetting ldapSetting(String key) {
        LdapSetting setting = new LdapSetting();
        setting.setKey(key);
        setting.setLdapUrl("ldap://" + key + ".example.org");
        return setting;
    }
}
