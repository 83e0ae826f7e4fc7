/*
 * Starts one program for the whole class and drives config change handling through it: each test
 * stores repositories that refer to a proxy, layout, property set, key pair or the URL base,
 * clears the recorded reloads, edits and saves the central descriptor through save, then checks
 * which repositories ReloadRecorder saw reloaded and how the stored repository configs were
 * mended. The static reloads set is the only channel between the recorder and the tests, and every
 * access to it locks on it. Repositories and config made by one test stay in the shared program
 * for the later ones, and each test's keys carry their own prefix. The key store test skips the
 * config save and hands work items straight to the handler manager.
 */
package org.talleto.repo.confighandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.stereotype.Component;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.descriptor.repo.KeyPairDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.ReferencedConfigChange;
import org.talleto.repo.confighandler.manager.ConfigChangeEventHandlerManager;
import org.talleto.spring.RepoConfigChangeListener;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.talleto.system.config.change.event.SystemConfigChangeEvent.SystemConfigChangeEventType;
import org.talleto.test.TestProgram;

/**
 * A central config save hands its changes to the config change handlers: repositories that refer to
 * an updated proxy, layout, property set or key pair are reloaded, references to removed ones are
 * mended and stored.
 */
class ConfigChangeHandlersTest {
    /**
     * Entries have the form repo key, space, trigger, as added by ReloadRecorder; a TreeSet is not
     * synchronized by itself, which is why clear, reloads and the recorder each lock on this
     * object.
     */
    static final Set<String> reloads = new TreeSet<>();
    static TestProgram program;
    static CentralConfigService central;
    static RepositoryConfigService repos;

    /**
     * Runs once for the class; the admin authentication set here is what the later saves and
     * upserts run under, and the two services are kept in statics for the helpers below.
     */
    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
        central = program.bean(CentralConfigService.class);
        repos = program.bean(RepositoryConfigService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Also called inside tests right after the setup upserts, so reloads caused by creating the
     * repositories are not counted against the next save.
     */
    @BeforeEach
    void clear() {
        synchronized (reloads) {
            reloads.clear();
        }
    }

    @Test
    void proxyUpdateReloadsItsRepositoriesAndItsRemovalClearsTheirReference() {
        // corp is an ordinary proxy; main is marked as the platform default, which matters for
        // px-default below.
        save(c -> {
            c.getProxies().put("corp", proxy("corp", false));
            c.getProxies().put("main", proxy("main", true));
        });
        RemoteRepoConfig remote = remote("px-remote");
        remote.setProxyRef("corp");
        FederatedRepoConfig federated = new FederatedRepoConfig();
        federated.setKey("px-federated");
        federated.setPackageType(RepoType.Generic);
        federated.setProxyRef("corp");
        // px-default gets no proxy reference at all, unlike px-remote and px-federated, which both
        // refer to corp.
        repos.bulkUpsertRepoConfigs(List.of(remote, remote("px-default"), federated), false);
        clear();

        // A changed port on corp reloads exactly the two repositories referring to it; px-default
        // is not in the expected set because the default proxy, not corp, is the one it gets.
        save(c -> c.getProxies().get("corp").setPort(3129));
        assertEquals(Set.of("px-federated REFERENCED_PROXY_CHANGE", "px-remote REFERENCED_PROXY_CHANGE"), reloads());
        clear();
        // The default proxy change is checked by containment, since other remote repositories
        // without a proxy of their own, left by earlier tests in the shared program, may reload
        // too.
        save(c -> c.getProxies().get("main").setPort(8888));
        // the platform default proxy reaches the remote repositories without a proxy of their own
        assertTrue(reloads().contains("px-default REFERENCED_PROXY_CHANGE"), reloads().toString());
        // px-remote names corp, so a change to the default proxy leaves it alone.
        assertFalse(reloads().contains("px-remote REFERENCED_PROXY_CHANGE"), reloads().toString());

        // Removing corp clears the reference in the stored config of both repositories; the
        // assertions read them back through the service, not from the local objects.
        save(c -> c.getProxies().remove("corp"));
        assertNull(((RemoteRepoConfig) repos.getRepoConfigByKey("px-remote")).getProxyRef());
        assertNull(((FederatedRepoConfig) repos.getRepoConfigByKey("px-federated")).getProxyRef());
    }

    @Test
    void layoutUpdateReloadsItsRepositoriesAndItsRemovalFallsBackToTheDefault() {
        // team-layout is saved first because the repositories below refer to it by name.
        save(c -> c.getRepoLayouts().put("team-layout", layout("team-layout")));
        LocalRepoConfig local = LocalRepoConfig.create("ly-local", RepoType.Generic);
        local.getBaseConfig().setRepoLayoutRef("team-layout");
        RemoteRepoConfig remote = remote("ly-remote");
        remote.getBaseConfig().setRepoLayoutRef("team-layout");
        // ly-remote refers to the layout twice, as its base layout and as its remote layout, and
        // both references are checked after the removal.
        remote.getRepoTypeConfig().setRemoteRepoLayoutRef("team-layout");
        VirtualRepoConfig virtual = virtual("ly-virtual");
        virtual.getBaseConfig().setRepoLayoutRef("team-layout");
        repos.bulkUpsertRepoConfigs(List.of(local, remote, virtual), false);
        clear();

        // Every repository kind referring to the layout reloads, the virtual one included.
        save(c -> c.getRepoLayouts().get("team-layout").setArtifactPathPattern("[org]/[module]-[baseRev].[ext]"));
        assertEquals(Set.of("ly-local REFERENCED_LAYOUT_CHANGE", "ly-remote REFERENCED_LAYOUT_CHANGE",
                "ly-virtual REFERENCED_LAYOUT_CHANGE"), reloads());

        // After removal the references are mended per kind: local and remote base layouts fall
        // back to maven-2-default, while the remote layout reference and the virtual base layout
        // are cleared to null.
        save(c -> c.getRepoLayouts().remove("team-layout"));
        assertEquals("maven-2-default", repos.getRepoConfigByKey("ly-local").getBaseConfig().getRepoLayoutRef());
        RemoteRepoConfig storedRemote = (RemoteRepoConfig) repos.getRepoConfigByKey("ly-remote");
        assertEquals("maven-2-default", storedRemote.getBaseConfig().getRepoLayoutRef());
        assertNull(storedRemote.getRepoTypeConfig().getRemoteRepoLayoutRef());
        assertNull(repos.getRepoConfigByKey("ly-virtual").getBaseConfig().getRepoLayoutRef());
    }

    @Test
    void propertySetUpdateReloadsItsRepositoriesAndItsRemovalDropsTheReference() {
        // withPropertySets keeps the existing sets and adds empty ones named ps-a and ps-b.
        save(c -> c.setPropertySets(withPropertySets(c, "ps-a", "ps-b")));
        LocalRepoConfig local = LocalRepoConfig.create("ps-local", RepoType.Generic);
        // ps-local refers to both sets, ps-remote only to ps-a, so only ps-local keeps a reference
        // after ps-a is removed.
        local.getRepoTypeConfig().setPropertySetRefs(List.of("ps-a", "ps-b"));
        RemoteRepoConfig remote = remote("ps-remote");
        remote.getRepoTypeConfig().setPropertySetRefs(List.of("ps-a"));
        repos.bulkUpsertRepoConfigs(List.of(local, remote), false);
        clear();

        // Replacing ps-a's properties with one empty Property is the change; orElseThrow fails the
        // test if ps-a is not found.
        save(c -> c.getPropertySets().stream().filter(set -> set.getName().equals("ps-a")).findFirst().orElseThrow()
                .setProperties(List.of(new org.talleto.descriptor.property.Property())));
        assertEquals(Set.of("ps-local REFERENCED_PROPERTY_SET_CHANGE", "ps-remote REFERENCED_PROPERTY_SET_CHANGE"),
                reloads());

        // Dropping ps-a removes only that name from each reference list: ps-local keeps [ps-b],
        // ps-remote is left with an empty list rather than null.
        save(c -> c.setPropertySets(without(c, "ps-a")));
        assertEquals(List.of("ps-b"),
                ((LocalRepoConfig) repos.getRepoConfigByKey("ps-local")).getRepoTypeConfig().getPropertySetRefs());
        assertEquals(List.of(),
                ((RemoteRepoConfig) repos.getRepoConfigByKey("ps-remote")).getRepoTypeConfig().getPropertySetRefs());
    }

    @Test
    void keyPairUpdateReloadsItsRepositoriesAndItsRemovalPromotesTheSecondary() {
        save(c -> {
            c.getKeyPairs().put("kp-one", keyPair("kp-one"));
            c.getKeyPairs().put("kp-two", keyPair("kp-two"));
        });
        LocalRepoConfig local = LocalRepoConfig.create("kp-local", RepoType.Generic);
        // kp-local uses kp-one as primary and kp-two as secondary; kp-virtual uses kp-one only as
        // secondary.
        local.getSecurityConfig().setPrimaryKeyPairRef("kp-one");
        local.getSecurityConfig().setSecondaryKeyPairRef("kp-two");
        VirtualRepoConfig virtual = virtual("kp-virtual");
        virtual.getSecurityConfig().setSecondaryKeyPairRef("kp-one");
        repos.bulkUpsertRepoConfigs(List.of(local, virtual), false);
        clear();

        // keyPair sets the alias equal to the key, so renamed is a real change; both repositories
        // reload whether kp-one is their primary or their secondary.
        save(c -> c.getKeyPairs().get("kp-one").setAlias("renamed"));
        assertEquals(Set.of("kp-local REFERENCED_KEYPAIR_CHANGE", "kp-virtual REFERENCED_KEYPAIR_CHANGE"), reloads());

        // With kp-one gone, kp-local's secondary kp-two moves into the primary slot and the
        // secondary is cleared; kp-virtual just loses its secondary.
        save(c -> c.getKeyPairs().remove("kp-one"));
        RepoConfig stored = repos.getRepoConfigByKey("kp-local");
        assertEquals("kp-two", stored.getSecurityConfig().getPrimaryKeyPairRef());
        assertNull(stored.getSecurityConfig().getSecondaryKeyPairRef());
        assertNull(repos.getRepoConfigByKey("kp-virtual").getSecurityConfig().getSecondaryKeyPairRef());
    }

    @Test
    void baseUrlChangeReloadsTheFederatedRepositories() {
        FederatedRepoConfig federated = new FederatedRepoConfig();
        federated.setKey("url-federated");
        federated.setPackageType(RepoType.Generic);
        repos.bulkUpsertRepoConfigs(List.of(federated), false);
        clear();
        // Only federated repositories are expected to react to a new URL base.
        save(c -> c.setUrlBase("http://localhost:8082/base"));
        Set<String> reloaded = reloads();
        assertTrue(reloaded.contains("url-federated REFERENCED_URL_BASE_CHANGE"), reloaded.toString());
        // Federated repositories made by other tests, such as px-federated, may also be in the
        // set, so the check allows any key ending in federated but no other trigger.
        assertTrue(reloaded.stream().allMatch(reload -> reload.endsWith("federated REFERENCED_URL_BASE_CHANGE")),
                reloaded.toString());
    }

    @Test
    void keyStoreRemovalsClearTheClientCertificateAndTheVirtualKeyPairs() {
        RemoteRepoConfig remote = remote("ks-remote");
        remote.getRepoTypeConfig().setClientTlsCertificate("client-cert");
        VirtualRepoConfig signing = virtual("ks-virtual");
        signing.getSecurityConfig().setKeyPair("signing");
        VirtualRepoConfig other = virtual("ks-other");
        other.getSecurityConfig().setKeyPair("other");
        repos.bulkUpsertRepoConfigs(List.of(remote, signing, other), false);
        // The key store events go straight to the handler manager; no central config save is
        // involved.
        ConfigChangeEventHandlerManager manager = program.bean(ConfigChangeEventHandlerManager.class);

        // The removed key pair is named with a prefix before the certificate name; the remote
        // repository using client-cert as its client certificate has it cleared.
        manager.handle(new ConfigChangeWorkItem(new SystemConfigChangeEvent(
                SystemConfigChangeEventType.KEYSTORE_CONFIG_REMOVE_KEY_PAIR, "artsslcert:client-cert", null)));
        assertNull(((RemoteRepoConfig) repos.getRepoConfigByKey("ks-remote")).getRepoTypeConfig()
                .getClientTlsCertificate());
        // Removing the signing key pair clears it only where it is used: ks-virtual loses it,
        // ks-other keeps other.
        manager.handle(new ConfigChangeWorkItem(new SystemConfigChangeEvent(
                SystemConfigChangeEventType.KEYSTORE_CONFIG_REMOVE_KEY_PAIR, "signing", null)));
        assertNull(repos.getRepoConfigByKey("ks-virtual").getSecurityConfig().getKeyPair());
        assertEquals("other", repos.getRepoConfigByKey("ks-other").getSecurityConfig().getKeyPair());

        // Removing the whole key store also clears the key pair of the remaining virtual
        // repository.
        manager.handle(new ConfigChangeWorkItem(new SystemConfigChangeEvent(
                SystemConfigChangeEventType.KEYSTORE_CONFIG_REMOVE_KEY_STORE, "store", null)));
        assertNull(repos.getRepoConfigByKey("ks-other").getSecurityConfig().getKeyPair());
    }

    /**
     * Applies the edit to the mutable descriptor and saves it with reload; the tests assert right
     * after this returns, so they rely on the handlers having run and recorded their reloads by
     * then.
     */
    private static void save(Consumer<CentralConfigDescriptorImpl> edit) {
        CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) central.getMutableDescriptor();
        edit.accept(edited);
        central.saveEditedDescriptorAndReload(edited);
    }

    /**
     * Returns an immutable snapshot taken under the lock, so assertions and their toString
     * messages never iterate the live TreeSet.
     */
    private static Set<String> reloads() {
        synchronized (reloads) {
            return Set.copyOf(reloads);
        }
    }

    private static RemoteRepoConfig remote(String key) {
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey(key);
        remote.setPackageType(RepoType.Generic);
        remote.getRepoTypeConfig().setUrl("http://localhost:1/" + key);
        return remote;
    }

    private static VirtualRepoConfig virtual(String key) {
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey(key);
        virtual.setPackageType(RepoType.Generic);
        return virtual;
    }

    /**
     * All proxies get host localhost and port 3128; the flag decides which one is the platform
     * default.
     */
    private static ProxyDescriptor proxy(String key, boolean platformDefault) {
        ProxyDescriptor proxy = new ProxyDescriptor();
        proxy.setKey(key);
        proxy.setHost("localhost");
        proxy.setPort(3128);
        proxy.setPlatformDefault(platformDefault);
        return proxy;
    }

    /**
     * Starts with a fixed pattern that the layout test later replaces with a shorter one.
     */
    private static RepoLayout layout(String name) {
        RepoLayout layout = new RepoLayout();
        layout.setName(name);
        layout.setArtifactPathPattern("[org]/[module]/[baseRev]/[module]-[baseRev].[ext]");
        return layout;
    }

    /**
     * The alias starts equal to the key, which the key pair test then changes.
     */
    private static KeyPairDescriptor keyPair(String key) {
        KeyPairDescriptor keyPair = new KeyPairDescriptor();
        keyPair.setKey(key);
        keyPair.setAlias(key);
        return keyPair;
    }

    /**
     * Existing sets come first; a new name equal to an existing one replaces that set in the map.
     */
    private static Map<String, PropertySet> withPropertySets(CentralConfigDescriptorImpl config, String... names) {
        Map<String, PropertySet> sets = without(config);
        for (String name : names) {
            PropertySet set = new PropertySet();
            set.setName(name);
            sets.put(name, set);
        }
        return sets;
    }

    /**
     * The LinkedHashMap keeps the config's order, names that are not present are ignored, and with
     * no names it returns all existing sets.
     */
    private static Map<String, PropertySet> without(CentralConfigDescriptorImpl config, String... removed) {
        Map<String, PropertySet> sets = new LinkedHashMap<>();
        config.getPropertySets().forEach(set -> sets.put(set.getName(), set));
        List.of(removed).forEach(sets::remove);
        return sets;
    }

    /**
     * A Spring component listener; each change adds one entry per trigger, e.g. a change for
     * px-remote with trigger REFERENCED_PROXY_CHANGE adds px-remote REFERENCED_PROXY_CHANGE, and a
     * repeated entry collapses in the set.
     */
    @Component
    static class ReloadRecorder implements RepoConfigChangeListener {
        @Override
        public void reloadOnReferencedConfigChange(List<ReferencedConfigChange> changes) {
            synchronized (reloads) {
                changes.forEach(change -> change.getConfigTriggers()
                        .forEach(trigger -> reloads.add(change.getRepoKey() + " " + trigger)));
            }
        }
    }
}
