/*
 * Starts the program on an empty temporary home and checks startup, shutdown and the order of
 * reloadable bean callbacks. The three nested component beans record "init <name>" and "destroy
 * <name>" into the shared static events list, and the first test reads that list to check order.
 * The second test holds a port open and points the program's config at it, so startup has to fail.
 */
package org.talleto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.stereotype.Component;
import org.talleto.api.context.ContextHelper;
import org.talleto.spring.ArtifactoryApplicationContext;
import org.talleto.spring.Reloadable;
import org.talleto.spring.ReloadableBean;
import org.talleto.test.TestProgram;

class MainTest {
    /**
     * Static so the component beans, which the container creates rather than the test, can write
     * to it; the first test clears it before starting because the list outlives each test.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    void startsOnNewHomeAndInitialisesReloadableBeansInOrder(@TempDir File homeDir) {
        events.clear();
        TestProgram program = TestProgram.start(homeDir);
        ArtifactoryApplicationContext context = program.context();
        try {
            assertTrue(context.isReady());
            assertSame(context, ContextHelper.get());
            assertTrue(new File(homeDir, "etc/system.yaml").isFile());
            assertTrue(new File(homeDir, "etc/security/master.key").isFile());
            // Init order follows the initAfter chain First, then Second, then Third; since Third
            // is declared first, this order can only come from initAfter.
            assertEquals(List.of("init first", "init second", "init third"), events);
        } finally {
            program.close();
        }
        assertNull(ContextHelper.get());
        // The first three entries are the init events, so subList(3, 6) holds only the destroy
        // events, which run in the reverse of init order.
        assertEquals(List.of("destroy third", "destroy second", "destroy first"), events.subList(3, 6));
    }

    @Test
    void startFailsWhileThePortIsTaken(@TempDir File homeDir) throws Exception {
        // Port 0 lets the operating system pick a free port; keeping the socket open keeps that
        // port taken while the program tries to bind it.
        try (ServerSocket taken = new ServerSocket(0)) {
            File etcDir = new File(homeDir, "etc");
            etcDir.mkdirs();
            // Written before start so the program reads the held port from its config.
            Files.writeString(new File(etcDir, "system.yaml").toPath(), "artifactory:\n  port: " + taken.getLocalPort());
            assertThrows(IllegalStateException.class, () -> TestProgram.start(homeDir));
        }
    }

    interface Third extends ReloadableBean {
    }

    interface Second extends ReloadableBean {
    }

    interface First extends ReloadableBean {
    }

    @Component
    @Reloadable(beanClass = Third.class, initAfter = Second.class)
    static class ThirdBean extends Recording implements Third {
        ThirdBean() {
            super("third");
        }
    }

    @Component
    @Reloadable(beanClass = Second.class, initAfter = First.class)
    static class SecondBean extends Recording implements Second {
        SecondBean() {
            super("second");
        }
    }

    @Component
    @Reloadable(beanClass = First.class)
    static class FirstBean extends Recording implements First {
        FirstBean() {
            super("first");
        }
    }

    /**
     * Shared base for the three beans: each records its own name on init and destroy, so the list
     * shows which bean ran when.
     */
    abstract static class Recording implements ReloadableBean {
        private final String name;

        Recording(String name) {
            this.name = name;
        }

        @Override
        public void init() {
            events.add("init " + name);
        }

        @Override
        public void destroy() {
            events.add("destroy " + name);
        }
    }
}
