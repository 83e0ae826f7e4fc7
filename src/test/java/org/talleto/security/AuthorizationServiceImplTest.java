package org.talleto.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Set;

import io.micrometer.core.instrument.MeterRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.AuthorizationException;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.PermissionHeuristicScore;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.access.GenericTokenSpec;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.model.security.AceInfoImpl;
import org.talleto.model.security.MutableRepoAclImpl;
import org.talleto.model.security.RepoPermissionTargetImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.security.access.AccessService;
import org.talleto.security.signature.SignedUrlAuthenticationToken;
import org.talleto.test.TestProgram;
import org.talleto.util.AlreadyExistsException;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;

/**
 * Permission checks of the started program, answered from the sign-in server's permissions
 * ("artifactory.permissions.cache.type" access, the default).
 */
class AuthorizationServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static AccessService access;
    static AuthorizationServiceImpl authorization;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        access = program.bean(AccessService.class);
        authorization = program.bean(AuthorizationServiceImpl.class);
        // Every password is the user name plus "-pw", which login(String) depends on.
        createUser("admin", List.of(), Set.of(BuiltInUserProperty.artifactory_admin));
        createUser("bob", List.of("readers"), Set.of());
        createUser("dan", List.of("deployers"), Set.of());
        createUser("eve", List.of(), Set.of());
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("ext-remote");
        remote.setPackageType(RepoType.Generic);
        // The tests here only check permissions, so the remote only needs a URL.
        remote.getRepoTypeConfig().setUrl("http://localhost:9/none");
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey("all-virtual");
        virtual.setPackageType(RepoType.Generic);
        // all-virtual includes ext-remote, which bob can read, while libs-virtual refers only to
        // libs-local. This difference drives the repository-root visibility test.
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("libs-local", "ext-remote"));
        VirtualRepoConfig localOnly = new VirtualRepoConfig();
        localOnly.setKey("libs-virtual");
        localOnly.setPackageType(RepoType.Generic);
        localOnly.getRepoTypeConfig().setRepositoryRefs(List.of("libs-local"));
        // The security context is empty at this point, so the repositories are created under the
        // system identity.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("libs-local", RepoType.Generic), LocalRepoConfig.create("other-local", RepoType.Generic),
                remote, virtual, localOnly), false));
        // createAcl needs an admin. The logout that follows makes every test start
        // unauthenticated.
        login("admin");
        // The group ACEs give readers READ and deployers READ plus DEPLOY. eve gets a user ACE
        // with mask 0, which grants her nothing.
        authorization.createAcl(acl("libs", Set.of("libs-local", "ext-remote"), List.of("org/**"), List.of("org/secret/**"),
                new AceInfoImpl("readers", true, ArtifactoryPermission.READ.getMask()),
                new AceInfoImpl("deployers", true, ArtifactoryPermission.READ.getMask() | ArtifactoryPermission.DEPLOY.getMask()),
                new AceInfoImpl("eve", false, 0)));
        authorization.createAcl(acl("remote-all", Set.of("ext-remote"), List.of("**"), List.of(),
                new AceInfoImpl("readers", true, ArtifactoryPermission.READ.getMask())));
        logout();
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @AfterEach
    void clear() {
        logout();
    }

    static void logout() {
        SecurityContextHolder.clearContext();
    }

    static void createUser(String name, List<String> groups, Set<BuiltInUserProperty> properties) {
        // Creates the user straight in the access client's user cache with password name-pw and
        // the given built-in properties.
        access.getAccessClient().cachedUsers().createUser(UserWithGroups.builder().username(name)
                .status(UserStatus.ENABLED).groups(groups).build(), name + "-pw", properties);
    }

    static Authentication login(String user) {
        return login(user, user + "-pw");
    }

    /**
     * Also used for token logins, with an empty user name and the token value as the password.
     */
    static Authentication login(String user, String password) {
        Authentication authentication = program.bean(AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken(user, password));
        SecurityContextHolder.getContext().setAuthentication(authentication);
        return authentication;
    }

    static String token(TokenSpec<?> spec) throws Exception {
        // Created under the system identity, so the currently logged-in user's limits on token
        // creation do not apply.
        return program.bean(SecurityService.class).callAsSystem(() -> access.createToken(spec)).getTokenValue();
    }

    static MutableRepoAclImpl acl(String name, Set<String> repoKeys, List<String> includes, List<String> excludes,
            AceInfoImpl... aces) {
        RepoPermissionTargetImpl target = new RepoPermissionTargetImpl(name);
        target.setRepoKeys(repoKeys);
        target.setIncludes(includes);
        target.setExcludes(excludes);
        // The ACL takes the target's name, which getRepoAcl and deleteAcl later use to look it up.
        return new MutableRepoAclImpl(target, Set.of(aces), name);
    }

    static RepoPath path(String repoKey, String path) {
        return RepoPathFactory.create(repoKey, path);
    }

    @Test
    void repoPathChecksFollowSystemReposAdminAclsAndTokens() throws Exception {
        AuthorizationService service = program.bean(AuthorizationService.class);
        login("bob");
        // bob reads through the readers grant on libs. The org/secret exclusion, a repository with
        // no target, and the _intransit key are all expected to deny.
        assertTrue(service.canRead(path("libs-local", "org/a/lib.jar")));
        assertFalse(service.canDeploy(path("libs-local", "org/a/lib.jar")));
        assertFalse(service.canRead(path("libs-local", "org/secret/key.jar")));
        assertFalse(service.canRead(path("other-local", "org/a/lib.jar")));
        // A grant on the remote ext-remote also applies to its cache key ext-remote-cache.
        assertTrue(service.canRead(path("ext-remote-cache", "org/a/lib.jar")));
        assertFalse(service.canRead(path("_intransit", "bundle/1")));
        login("dan");
        assertTrue(service.canDeploy(path("libs-local", "org/a/lib.jar")));
        assertFalse(service.canDelete(path("libs-local", "org/a/lib.jar")));
        login("admin");
        // admin can manage any repository, but the jfrog-* system repositories follow their own
        // rules: logs can be read but not deployed, support bundles can be read, full-sync-info
        // cannot be read, and grid-info accepts deploy under the system identity.
        assertTrue(service.canManage(path("other-local", "x")));
        assertTrue(service.canRead(path("jfrog-logs", "x.log")));
        assertFalse(service.canDeploy(path("jfrog-logs", "x.log")));
        assertTrue(service.canRead(path("jfrog-support-bundle", "b.zip")));
        assertFalse(service.canRead(path("jfrog-full-sync-info", "f")));
        program.bean(SecurityService.class).doAsSystem(() -> assertTrue(service.canDeploy(path("jfrog-grid-info", "g"))));
        logout();
        // With no authentication, the read that bob had is denied.
        assertFalse(service.canRead(path("libs-local", "org/a/lib.jar")));

        RepoPath single = path("other-local", "pub/one.jar");
        // A repo-path scope names a single file by the SHA-1 of "repoKey/path". Here that is
        // other-local/pub/one.jar, so the token reads that file alone and cannot deploy it.
        String sha1 = ChecksumUtils.calculateSha1(new ByteArrayInputStream("other-local/pub/one.jar".getBytes()));
        login("", token(UserTokenSpec.create("eve").scope(List.of("repo-path:" + sha1))));
        assertTrue(service.canRead(single));
        assertFalse(service.canRead(path("other-local", "pub/two.jar")));
        assertFalse(service.canDeploy(single));
        login("", token(GenericTokenSpec.create("jfxr@01scanner").scope(List.of("artifact:other-local/pub/**:w"))));
        assertTrue(service.canDeploy(path("other-local", "pub/two.jar")));
        assertFalse(service.canDeploy(path("other-local", "priv/two.jar")));
        assertTrue(service.isGrantedByAccessToken(PermissionScope.parse("artifact:other-local/pub/x:w")));

        SimpleUser eve = new SimpleUser(program.bean(UserGroupService.class).findUser("eve", true));
        // The signed URL token for other-local grants eve read and deploy anywhere in that
        // repository, though she has no ACL there. It does not grant delete or access to other
        // repositories.
        SecurityContextHolder.getContext().setAuthentication(new SignedUrlAuthenticationToken(eve, "sig", "other-local", List.of()));
        assertTrue(service.canRead(path("other-local", "any/file")));
        assertTrue(service.canDeploy(path("other-local", "any/file")));
        assertFalse(service.canDelete(path("other-local", "any/file")));
        assertFalse(service.canRead(path("libs-local", "org/a/lib.jar")));
    }

    @Test
    void globalQueriesAnswerFromAnyGrant() {
        login("bob");
        // bob's only grants are READ in repository targets, so the deploy, build, release bundle
        // and general deploy queries all answer false.
        assertTrue(authorization.hasRepoPermission(ArtifactoryPermission.READ));
        assertFalse(authorization.hasRepoPermission(ArtifactoryPermission.DEPLOY));
        assertFalse(authorization.hasBuildPermission(null, ArtifactoryPermission.READ));
        assertFalse(authorization.hasReleaseBundlePermission(ArtifactoryPermission.READ, false, true));
        assertFalse(authorization.hasPermission(ArtifactoryPermission.DEPLOY));
        // Both setup targets give readers READ, so both names come back.
        assertEquals(Set.of("libs", "remote-all"), Set.copyOf(authorization.getRepoPermissionTargets(ArtifactoryPermission.READ)
                .stream().map(PermissionTarget::getName).toList()));
        // libs-local is covered by libs, which has an exclusion. ext-remote-cache is covered by
        // remote-all, which has "**" and no excludes, so it scores readAll.
        assertEquals(PermissionHeuristicScore.readWithExclusion, authorization.getStrongestReadPermissionTarget("libs-local"));
        assertEquals(PermissionHeuristicScore.readAll, authorization.getStrongestReadPermissionTarget("ext-remote-cache"));
        // Being able to read through a target does not let bob manage it.
        assertFalse(authorization.canManage(authorization.getRepoAcl("libs").getPermissionTarget()));
        login("dan");
        assertTrue(authorization.hasRepoPermission(ArtifactoryPermission.DEPLOY));
        // dan's DEPLOY grant is expected to allow trashcan access.
        assertTrue(authorization.canAccessTrashcan());
        login("eve");
        // eve's zero-mask ACE gives her no read, so no target lists her for READ.
        assertEquals(PermissionHeuristicScore.readNotAllowed, authorization.getStrongestReadPermissionTarget("libs-local"));
        assertTrue(authorization.getRepoPermissionTargets(ArtifactoryPermission.READ).isEmpty());
        login("admin");
        assertEquals(PermissionHeuristicScore.admin, authorization.getStrongestReadPermissionTarget("libs-local"));
        // admin passes the release bundle check, even though no release bundle ACL exists.
        assertTrue(authorization.hasReleaseBundlePermission(ArtifactoryPermission.READ, false, true));
        assertTrue(authorization.getAllReleaseBundleAcls(ArtifactoryPermission.READ).isEmpty());
    }

    @Test
    void aclsAreWrittenByAdminsAndReadBack() {
        login("admin");
        // tmp names the remote ext-remote, and the stored target shows it as ext-remote-cache. bob
        // gets a user ACE (the false flag) with READ and MANAGE, while eve's zero-mask ACE is not
        // kept.
        authorization.createAcl(acl("tmp", Set.of("ext-remote", "other-local"), List.of("a/**"), List.of(),
                new AceInfoImpl("bob", false, ArtifactoryPermission.READ.getMask() | ArtifactoryPermission.MANAGE.getMask()),
                new AceInfoImpl("eve", false, 0)));
        RepoAcl stored = authorization.getRepoAcl("tmp");
        assertEquals(Set.of("ext-remote-cache", "other-local"), stored.getPermissionTarget().getRepoKeys());
        assertEquals(Set.of("bob"), Set.copyOf(stored.getAces().stream().map(AceInfo::getPrincipal).toList()));
        // A second ACL with the name tmp is refused.
        assertThrows(AlreadyExistsException.class, () -> authorization.createAcl(acl("tmp", Set.of("other-local"),
                List.of("**"), List.of())));
        assertEquals(List.of("tmp"), authorization.getRepoPathAcls(path("other-local", "a/b.jar")).stream()
                .map(repoAcl -> repoAcl.getPermissionTarget().getName()).toList());
        // Combines bob's own user ACE on tmp with the readers group grants on libs and remote-all.
        assertEquals(Set.of("libs", "remote-all", "tmp"), authorization.getUserPermissionAndItsGroups("bob",
                ArtifactoryResourceType.REPO).keySet().stream().map(PermissionTarget::getName).collect(java.util.stream.Collectors.toSet()));

        login("bob");
        // MANAGE on tmp lets bob manage that target but not create new ACLs.
        assertTrue(authorization.canManage(stored.getPermissionTarget()));
        assertThrows(SecurityException.class, () -> authorization.createAcl(acl("mine", Set.of("other-local"),
                List.of("**"), List.of())));
        // Adding libs-local to the repositories is refused for a non-admin manager. Keeping the
        // same repositories and patterns while changing the ACEs is accepted.
        MutableRepoAclImpl widened = acl("tmp", Set.of("ext-remote", "other-local", "libs-local"), List.of("a/**"), List.of(),
                new AceInfoImpl("bob", false, ArtifactoryPermission.READ.getMask()));
        assertThrows(AuthorizationException.class, () -> authorization.updateAcl(widened));
        MutableRepoAclImpl sameTarget = acl("tmp", Set.of("ext-remote", "other-local"), List.of("a/**"), List.of(),
                new AceInfoImpl("bob", false, ArtifactoryPermission.READ.getMask() | ArtifactoryPermission.DEPLOY.getMask()));
        authorization.updateAcl(sameTarget);
        assertTrue(authorization.canDeploy(path("other-local", "a/b.jar")));

        login("admin");
        authorization.deleteAcl(authorization.getRepoAcl("tmp"));
        // After deletion, looking up the name returns null.
        assertNull(authorization.getRepoAcl("tmp"));
        assertTrue(authorization.getAllReleaseBundleAcls(true).isEmpty());
    }

    @Test
    void repositoriesAreVisibleWithAnyPermissionOnTheirRoot() {
        login("bob");
        assertTrue(authorization.userHasPermissionsOnRepositoryRoot("ext-remote"));
        assertTrue(authorization.userHasPermissionsOnRepositoryRoot("all-virtual"));
        assertFalse(authorization.userHasPermissionsOnRepositoryRoot("libs-virtual"));
        assertFalse(authorization.userHasPermissionsOnRepositoryRoot("other-local"));
        RepositoryConfigService configs = program.bean(RepositoryConfigService.class);
        // The helper filters the list it is given and keeps the input order: libs-local and
        // libs-virtual drop out.
        assertEquals(List.of("ext-remote", "all-virtual"), new RepositoryPermissionHelper(
                program.bean(InternalSecurityService.class), configs)
                .userHasPermissionsOnRepositoriesRoot(List.of(configs.getRepoConfigByKey("libs-local"),
                        configs.getRepoConfigByKey("ext-remote"), configs.getRepoConfigByKey("all-virtual"),
                        configs.getRepoConfigByKey("libs-virtual"))).stream().map(config -> config.getKey()).toList());
        login("admin");
        assertTrue(authorization.userHasPermissionsOnRepositoryRoot("other-local"));
        // An unknown key is false even for admin.
        assertFalse(authorization.userHasPermissionsOnRepositoryRoot("no-such-repo"));
    }

    @Test
    void currentAccessPrincipalAndScopeChecks() throws Exception {
        AuthorizationService service = program.bean(AuthorizationService.class);
        // With no authentication there is no access principal.
        assertTrue(service.getCurrentAccessPrincipal().isEmpty());
        login("bob");
        assertEquals("bob", service.getCurrentAccessPrincipal().orElseThrow().getName());
        // Under bob's password login, principalCanDo denies read. A token scoped to the readers
        // group allows read but not write for the same path.
        assertFalse(authorization.principalCanDo(PermissionScope.parse("artifact:libs-local/org/x.jar:r")));
        login("", token(UserTokenSpec.create("bob").scope(List.of("applied-permissions/groups:readers"))));
        assertEquals("bob", service.getCurrentAccessPrincipal().orElseThrow().getName());
        assertTrue(authorization.principalCanDo(PermissionScope.parse("artifact:libs-local/org/x.jar:r")));
        assertFalse(authorization.principalCanDo(PermissionScope.parse("artifact:libs-local/org/x.jar:w")));
        // The internal logshipping scope is granted only when the token carries it. That token can
        // then deploy to jfrog-logs, which even admin could not do earlier.
        assertFalse(service.isGrantedByAccessToken(PermissionScope.parse("internal:logshipping:w")));
        login("", token(GenericTokenSpec.create("jfl@01logs").scope(List.of("internal:logshipping:w"))));
        assertTrue(service.isGrantedByAccessToken(PermissionScope.parse("internal:logshipping:w")));
        assertTrue(service.canDeploy(path("jfrog-logs", "shipped.log")));
    }

    @Test
    void authorizationInfoGaugeNamesTheCacheType() {
        // The gauge carries the cache type and the shadow probability as tags, and reads 1.0.
        assertEquals(1.0, program.bean(MeterRegistry.class).get("authorization.service.info")
                .tag("type", "access").tag("shadow_probability", "1.0").gauge().value());
    }
}
