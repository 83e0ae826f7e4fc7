/*
 * Starts the program and creates a generic libs repository and an _intransit repository. It also
 * adds a user ann who holds the built-in admin property, then walks one artifact through the guard
 * under two identities. Switching between ann and the admin account shows which refusals hang on
 * the caller and which hold for everyone. Ann is refused despite her admin property, while the
 * admin account may copy in and delete but still may not upload directly.
 */
package org.talleto.intransit.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Set;

import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.server.AccessServer;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.security.SecurityService;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.common.status.StatusHolder;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.CancelException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;

/**
 * The {@code _intransit} guard of the started program: uploads there need the artifact to be part of a
 * release bundle (none is distributed here); copies, moves, deletes and property changes there are only
 * for the system user.
 */
class IntransitInterceptorTest {
    @TempDir
    static File homeDir;
    static TestProgram program;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        // Creating the repositories and the user needs the admin identity on this thread.
        program.bean(SecurityService.class).authenticateAsAdmin();
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("libs", RepoType.Generic),
                LocalRepoConfig.create("_intransit", RepoType.Generic)), true);
        ((AccessServer) program.bean(AccessService.class).getAccessClient()).cachedUsers().createUser(UserWithGroups.builder()
                .username("ann").status(UserStatus.ENABLED).groups(List.of()).build(), "ann-pw",
                Set.of(BuiltInUserProperty.artifactory_admin));
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void intransitAcceptsNoUploadsAndChangesOnlyFromTheSystemUser() throws Exception {
        SecurityService security = program.bean(SecurityService.class);
        InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
        security.authenticateAsAdmin();
        RepoPath source = RepoPathFactory.create("libs", "a.jar");
        RepoPath inTransit = RepoPathFactory.create("_intransit", "app/1.0/libs/a.jar");
        // The source artifact goes to libs first so the later copies have something to copy.
        assertFalse(repositories.deploy(source, new ByteArrayInputStream(new byte[3])).isError());
        signInAsAnn();
        // Ann's upload and copy are refused with the caller-based messages, not the release bundle
        // one.
        assertRefused(repositories.deploy(inTransit, new ByteArrayInputStream(new byte[3])), "upload to _intransit is forbidden");
        assertRefused(repositories.copy(source, inTransit, false, true, false), "copying to/from _intransit is forbidden");
        security.authenticateAsAdmin();
        // The admin account passes the caller check but meets the release bundle rule, as no
        // bundle is distributed; its copy into _intransit then succeeds and leaves an item there.
        assertRefused(repositories.deploy(inTransit, new ByteArrayInputStream(new byte[3])),
                "upload to _intransit is only allowed for artifacts that are part of a release bundle");
        assertFalse(repositories.copy(source, inTransit, false, true, false).isError());
        assertNotNull(repositories.getItemInfo(inTransit));

        signInAsAnn();
        // A property change from ann does not come back as a status but is thrown as a
        // CancelException.
        assertThrows(CancelException.class, () -> program.bean(PropertiesService.class)
                .addProperties(inTransit, "k", List.of("v"), false));
        assertRefused(repositories.undeploy(inTransit, false, false), "external operations on _intransit are forbidden");
        security.authenticateAsAdmin();
        // Once the admin account deletes the item, getItemInfo throws for the missing path rather
        // than returning null.
        assertFalse(repositories.undeploy(inTransit, false, false).isError());
        assertThrows(ItemNotFoundRuntimeException.class, () -> repositories.getItemInfo(inTransit));
    }

    /**
     * Replaces the thread's authentication with ann's; only authenticateAsAdmin brings the admin
     * identity back.
     */
    static void signInAsAnn() {
        SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken("ann", "ann-pw")));
    }

    /**
     * Checks both the error flag and the exact message, so a refusal from a different rule fails
     * the test.
     */
    static void assertRefused(StatusHolder status, String message) {
        assertTrue(status.isError());
        assertEquals(message, status.getStatusMsg());
    }
}
