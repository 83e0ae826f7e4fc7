/*
 * Starts one program in a temporary home for the whole class, takes its central config service and
 * signs in as admin before any test runs. The tests check the defaults written on first start,
 * that a saved descriptor reaches the configs table and wakes only the listener bound to the
 * changed part, and that an interceptor throwing before the store leaves the descriptor, the table
 * and the listeners untouched. The nested listener beans append each diff's field name to the
 * shared static `reloads` list, which each test clears first. All tests share one program, so a
 * change saved by one test stays visible to the ones after it.
 */
package org.talleto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jfrog.common.config.diff.DataDiff;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.spring.Reloadable;
import org.talleto.spring.ReloadableBean;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.test.TestProgram;

class CentralConfigServiceImplTest {
    /**
     * Static because the listener beans are built by the program, not by JUnit, and must reach the
     * same list as the tests; a copy-on-write list lets reload calls add to it while a test reads
     * it.
     */
    static final List<String> reloads = new CopyOnWriteArrayList<>();
    static TestProgram program;
    static CentralConfigService service;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        // Started once for the class, so stored configuration carries over between tests in
        // whatever order JUnit runs them.
        program = TestProgram.start(homeDir);
        service = program.bean(CentralConfigService.class);
        // only an admin may change more than the parts that project admins may
        program.bean(SecurityService.class).authenticateAsAdmin();
    }

    @AfterAll
    static void stop() {
        // Clears the admin authentication set in start so it does not stay on this thread for
        // later test classes.
        SecurityContextHolder.clearContext();
        program.close();
    }

    @Test
    void firstStartWritesThePlainDefaultAndKeepsItInTheConfigsTable() {
        // The bootstrap config file must exist under etc as a regular file after the first start.
        assertTrue(new File(program.homeDir(), "etc/" + ArtifactoryHome.CONFIG_BOOTSTRAP_FILE).isFile());
        assertNotNull(service.<CentralConfigDescriptor>getDescriptor().getRepoLayout("maven-2-default"));
        // The stored text is the descriptor's XML as kept in the configs table under the service's
        // config name.
        String stored = program.bean(ConfigsService.class).getConfig(CentralConfigServiceImpl.CONFIG_NAME);
        assertTrue(stored.contains("<name>simple-default</name>"), stored);
    }

    @Test
    void saveStoresTheDescriptorAndReloadsTheBeansListeningOnTheChangedPart() {
        reloads.clear();
        // Cast to the implementation to reach the proxies map and the URL base setter, which the
        // tests edit directly.
        CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) service.getMutableDescriptor();
        ProxyDescriptor proxy = new ProxyDescriptor();
        proxy.setKey("corporate");
        proxy.setHost("localhost");
        proxy.setPort(3128);
        edited.getProxies().put("corporate", proxy);
        // the mutable descriptor is a copy until saved
        assertNull(service.<CentralConfigDescriptor>getDescriptor().getProxy("corporate"));

        service.saveEditedDescriptorAndReload(edited);
        // Exactly one entry: the proxies listener got one diff naming the added "corporate" entry,
        // and the backups listener recorded nothing because backups did not change.
        assertEquals(List.of("proxies: proxies»corporate»$$new"), reloads);
        assertEquals(3128, service.<CentralConfigDescriptor>getDescriptor().getProxy("corporate").getPort());
        assertTrue(program.bean(ConfigsService.class).getConfig(CentralConfigServiceImpl.CONFIG_NAME)
                .contains("<host>localhost</host>"));
    }

    @Test
    void aSaveRefusedBeforeStoringChangesNothing() {
        reloads.clear();
        CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) service.getMutableDescriptor();
        // This URL base is the one value the refusing interceptor throws on.
        edited.setUrlBase(RefusingInterceptor.REFUSED_URL);
        assertThrows(IllegalArgumentException.class, () -> service.saveEditedDescriptorAndReload(edited));
        // The live descriptor still has no URL base, so the edited copy was never applied.
        assertNull(service.<CentralConfigDescriptor>getDescriptor().getUrlBase());
        // The list is printed in the failure message to show which listener was reloaded by
        // mistake.
        assertTrue(reloads.isEmpty(), reloads.toString());
        assertFalse(program.bean(ConfigsService.class).getConfig(CentralConfigServiceImpl.CONFIG_NAME)
                .contains(RefusingInterceptor.REFUSED_URL));
    }

    interface ProxiesListener extends ReloadableBean {
    }

    interface BackupsListener extends ReloadableBean {
    }

    /**
     * Bound to the proxies key, so it must be reloaded on the proxy save and never on the refused
     * one.
     */
    @Component
    @Reloadable(beanClass = ProxiesListener.class, listenOn = CentralConfigKey.proxies)
    static class ProxiesListenerBean implements ProxiesListener {
        @Override
        public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
            configDiff.forEach(diff -> reloads.add("proxies: " + diff.getFieldName()));
        }
    }

    @Component
    @Reloadable(beanClass = BackupsListener.class, listenOn = CentralConfigKey.backups)
    static class BackupsListenerBean implements BackupsListener {
        @Override
        public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
            configDiff.forEach(diff -> reloads.add("backups: " + diff.getFieldName()));
        }
    }

    @Component
    static class RefusingInterceptor implements ConfigurationChangesInterceptor {
        static final String REFUSED_URL = "http://localhost:1/refused";

        @Override
        public void onBeforeSave(CentralConfigDescriptor newDescriptor) {
            if (REFUSED_URL.equals(newDescriptor.getUrlBase())) {
                throw new IllegalArgumentException("refused");
            }
        }
    }
}
