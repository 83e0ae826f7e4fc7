/*
 * Tests the projects service on a program with the access sync job at interval 200, project
 * storage quotas on with a 50 percent notification threshold, and mail sent to a small SMTP server
 * the test runs on a loopback port. Static setup creates four users and several repositories:
 * generic local, remote and virtual ones plus a build-info one. It also creates two projects:
 * "proj" with a 10-byte quota and mail notification, and "soft" with a 5-byte soft quota.
 * Repositories are assigned to both projects and files deployed into them, so both start above
 * their thresholds. All tests share this state and some change it, such as proj-remote joining and
 * leaving proj. The AfterEach clears the security context, so each test logs in as the user it
 * needs.
 */
package org.talleto.projects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.jfrog.access.client.project.EnvironmentEntity;
import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectMemberEntity;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.user.User;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.server.AccessServer;
import org.jfrog.access.server.LocalProjects;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.repo.RepoActionType;
import org.talleto.api.security.SecurityService;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.exception.http.BadRequestException;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.projects.interceptor.ProjectRepoConfigurationInterceptor;
import org.talleto.projects.job.SyncRepositoriesWithAccessJob;
import org.talleto.projects.repo.ProjectRepoPermissionsHelper;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.security.SimpleUser;
import org.talleto.security.access.AccessService;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

class ProjectsServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static ProjectsService projects;
    static LocalProjects accessProjects;
    /**
     * Mails received by the SMTP thread; a copy-on-write list lets the test thread read it while
     * the server thread appends.
     */
    static final List<Mail> mails = new CopyOnWriteArrayList<>();
    static ServerSocket smtp;

    record Mail(List<String> recipients, String data) {
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which is then written into the mail settings;
        // the backlog is 5 and the socket binds to loopback only.
        smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The server loop runs on a virtual thread and ends once stop closes the socket, because
        // accept then throws and isClosed becomes true.
        Thread.ofVirtual().start(ProjectsServiceImplTest::serveSmtp);
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.syncResourcesWithAccessJobEnabled=true
                artifactory.syncResourcesWithAccessJobInterval=200
                artifactory.projectsStorageQuotaEnabled=true
                artifactory.projectsStorageQuotaNotificationThresholdHardLimitPercentage=50
                artifactory.mail.server.port=%d
                """.formatted(smtp.getLocalPort())));
        projects = program.bean(ProjectsService.class);
        AccessServer access = (AccessServer) program.bean(AccessService.class).getAccessClient();
        accessProjects = access.projects();
        // admin carries the built-in admin property. dora joins only through the "leads" group,
        // which the project makes Project Admin.
        user(access, "admin", Set.of(BuiltInUserProperty.artifactory_admin), List.of());
        user(access, "bob", Set.of(), List.of());
        user(access, "carl", Set.of(), List.of());
        user(access, "dora", Set.of(), List.of("leads"));
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("proj-remote");
        remote.setPackageType(RepoType.Generic);
        // Only the remote's key and its cache key matter in these tests; none of them reaches the
        // upstream URL.
        remote.getRepoTypeConfig().setUrl("http://localhost:1/upstream");
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey("proj-virtual");
        virtual.setPackageType(RepoType.Generic);
        // The virtual repository mixes a repository of proj with one outside it, which
        // getIneligibleRepos later reports.
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of("proj-libs", "other-local"));
        // Run as system because no user is authenticated during setup.
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("proj-libs", RepoType.Generic), LocalRepoConfig.create("other-local", RepoType.Generic),
                LocalRepoConfig.create("soft-local", RepoType.Generic), LocalRepoConfig.create("proj-build-info", RepoType.BuildInfo),
                remote, virtual), false));
        // bob and the group leads are Project Admins and carl is a Developer.
        // projectAdminCanManageResources is set, which the permission test relies on.
        accessProjects.createProject(ProjectEntity.builder().projectKey("proj").name("Project One")
                .projectAdminCanManageResources(true).storageQuotaBytes(10).storageQuotaEmailNotification(true)
                .users(Map.of("bob", member("Project Admin"), "carl", member("Developer")))
                .groups(Map.of("leads", member("Project Admin"))).build());
        // With a soft limit, uploads beyond the 5 bytes are not refused, as the quota test shows.
        accessProjects.createProject(ProjectEntity.builder().projectKey("soft").name("Soft").storageQuotaBytes(5)
                .softLimit(true).build());
        projects.addProjectRepository("proj-libs", "proj", null);
        projects.addProjectRepository("proj-build-info", "proj", null);
        projects.addProjectRepository("soft-local", "soft", null);
        InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
        program.bean(SecurityService.class).doAsSystem(() -> {
            // 6 bytes in proj-libs is 60% of its 10-byte quota, above the 50% threshold, leaving 4
            // bytes free. The 7 bytes in soft-local already exceed soft's 5.
            assertFalse(repositories.deploy(RepoPathFactory.create("proj-libs", "a.bin"), new ByteArrayInputStream(new byte[6])).isError());
            assertFalse(repositories.deploy(RepoPathFactory.create("soft-local", "b.bin"), new ByteArrayInputStream(new byte[7])).isError());
        });
    }

    @AfterAll
    static void stop() throws IOException {
        program.close();
        // Closing the server socket ends the SMTP loop.
        smtp.close();
    }

    @AfterEach
    void signOut() {
        // Tests log in as different users; clearing the context keeps one test's user from leaking
        // into the next.
        SecurityContextHolder.clearContext();
    }

    static ProjectMemberEntity member(String role) {
        return new ProjectMemberEntity(Set.of(role));
    }

    static void user(AccessServer access, String name, Set<BuiltInUserProperty> properties, List<String> groups) {
        access.cachedUsers().createUser(UserWithGroups.builder().username(name).email(name + "@example.test")
                .status(UserStatus.ENABLED).groups(groups).build(), name + "-pw", properties);
    }

    /**
     * Passwords follow the "<name>-pw" pattern set in user.
     */
    static void login(String name) {
        SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken(name, name + "-pw")));
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Polls every 50 ms and fails the test once 120 s have passed.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * A small SMTP server: accepts every sender and recipient and keeps each mail.
     */
    static void serveSmtp() {
        // Each accepted connection is one SMTP session; the loop accepts the next one until the
        // socket is closed.
        while (!smtp.isClosed()) {
            try (Socket socket = smtp.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                // The 220 greeting must come first, because the client waits for it before sending
                // its first command.
                out.print("220 localhost\r\n");
                out.flush();
                // Recipients are collected per session, so each mail carries only the addresses
                // from its own RCPT TO lines.
                List<String> recipients = new CopyOnWriteArrayList<>();
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Commands are matched in upper case so lowercase clients also work; the
                    // original line is kept to read the address.
                    String command = line.toUpperCase();
                    if (command.startsWith("RCPT TO:")) {
                        recipients.add(line.substring(8).replaceAll("[<> ]", ""));
                    }
                    if (command.equals("DATA")) {
                        out.print("354 go on\r\n");
                        out.flush();
                        StringBuilder data = new StringBuilder();
                        // Body lines are read up to the lone "." that ends the message;
                        // dot-stuffed lines are kept as sent.
                        for (String d = in.readLine(); d != null && !d.equals("."); d = in.readLine()) {
                            data.append(d).append('\n');
                        }
                        mails.add(new Mail(List.copyOf(recipients), data.toString()));
                    }
                    // DATA gets two replies: 354 before the body and 250 after it is read. QUIT
                    // gets 221, and every other command, the greeting exchange included, gets a
                    // plain 250.
                    out.print(command.equals("QUIT") ? "221 bye\r\n" : command.equals("DATA") ? "250 queued\r\n" : "250 ok\r\n");
                    out.flush();
                    if (command.equals("QUIT")) {
                        break;
                    }
                }
            } catch (IOException e) {
                // closed at the end of the test
            }
        }
    }

    @Test
    void repositoriesJoinProjectsWithEnvironmentsAndCacheKeysFold() {
        // proj-libs was added with no environments given and reports DEV, so DEV is what it gets
        // by default.
        assertEquals("proj", projects.getProjectKeyOfRepository("proj-libs"));
        assertEquals(List.of("DEV"), projects.getEnvironmentEntities("proj-libs").stream().map(EnvironmentEntity::getName).toList());
        projects.upsertProjectRepository("proj-remote", "proj", Set.of("PROD"));
        // The cache key "proj-remote-cache" resolves to its remote's project, but the key listing
        // includes it only when the boolean argument is false.
        assertEquals("proj", projects.getProjectKeyOfRepository("proj-remote-cache"));
        assertTrue(projects.getProjectRepositoriesKeys("proj", false).contains("proj-remote-cache"));
        assertFalse(projects.getProjectRepositoriesKeys("proj", true).contains("proj-remote-cache"));
        // With the flag true, the cache key folds into its remote's key "proj-remote", and a
        // repository outside any project maps to "default".
        assertEquals(Map.of("proj-libs", "proj", "other-local", "default", "proj-remote", "proj"),
                projects.getRepoKeyToProjectMap(Set.of("proj-libs", "other-local", "proj-remote-cache"), true));
        // Only other-local is ineligible for the virtual in proj, because it lies outside proj
        // while proj-libs belongs to it.
        assertEquals(Set.of("other-local"), projects.getIneligibleRepos("proj-virtual", "proj").stream()
                .map(repo -> repo.getKey()).collect(Collectors.toSet()));

        projects.updateProjectRepository("proj-remote", Set.of("DEV", "PROD"));
        assertEquals(2, projects.getEnvironmentEntities("proj-remote").size());
        // DEV and PROD were accepted for the remote, while an upsert with QA is refused.
        assertThrows(IllegalArgumentException.class, () -> projects.upsertProjectRepository("proj-remote", "proj", Set.of("QA")));
        // A release-bundles key prefixed with another project's key is refused, and so is one
        // given with no project.
        assertThrows(IllegalArgumentException.class, () -> projects.addProjectRepository("soft-release-bundles-v2", "proj", null));
        assertThrows(IllegalArgumentException.class, () -> projects.addProjectRepository("proj-release-bundles-v2", null, null));
        // The key must start with the project key and a hyphen: "libs" fails for proj and "proj-x"
        // passes. The unknown project "nope" fails even with a matching prefix.
        assertThrows(IllegalArgumentException.class, () -> projects.validateRepoConfigIsMatchingToProjectSpec("proj", "libs", null));
        assertThrows(IllegalArgumentException.class, () -> projects.validateRepoConfigIsMatchingToProjectSpec("nope", "nope-x", null));
        projects.validateRepoConfigIsMatchingToProjectSpec("proj", "proj-x", null);
        // Removing a repository from its project puts it back under "default", the key reported
        // for repositories outside any project.
        projects.removeRepositoryFromCurrentProject("proj-remote");
        assertEquals("default", projects.getProjectKeyOfRepository("proj-remote"));
    }

    @Test
    void catalogueListsProjectsNamesAndAdmins() {
        assertEquals(Set.of("proj", "soft"), Set.copyOf(projects.getAllProjects()));
        assertEquals("Project One", projects.getProjectDisplayName("proj"));
        // An unknown project key yields "default" as its display name.
        assertEquals("default", projects.getProjectDisplayName("nope"));
        assertTrue(projects.isProjectExists("proj"));
        assertFalse(projects.isProjectExists("nope"));
        ProjectEntity proj = projects.getAllProjectsEntities().stream().filter(p -> p.getProjectKey().equals("proj")).findFirst().orElseThrow();
        // Admins include direct members and group members with the Project Admin role: bob
        // directly and dora through leads. carl, a Developer, is not among them.
        assertEquals(Set.of("bob", "dora"), projects.getProjectAdmins(proj).stream().map(User::getUsername).collect(Collectors.toSet()));
        login("dora");
        // dora manages only proj, while the platform admin manages every project.
        assertEquals(List.of("proj"), projects.getAllProjectsManagedByUser());
        login("admin");
        assertEquals(Set.of("proj", "soft"), Set.copyOf(projects.getAllProjectsManagedByUser()));
    }

    @Test
    void projectAdminsManageTheirProjectsRepositoriesOnly() {
        RepoConfig libs = program.bean(RepositoryConfigService.class).getRepoConfigByKey("proj-libs");
        ProjectRepoPermissionsHelper helper = program.bean(ProjectRepoPermissionsHelper.class);
        // No user is logged in at this point, so no one can manage the project's resources.
        assertFalse(projects.canManageProjectResources("proj"));
        login("bob");
        assertTrue(projects.isProjectAdmin("proj"));
        assertFalse(projects.isProjectAdmin("soft"));
        // bob administers proj without being a resource manager, so his rights here come from his
        // project role.
        assertFalse(projects.isResourceManager((SimpleUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal()));
        assertTrue(projects.canManageProjectResources("proj"));
        assertTrue(projects.canDoToProjectRepoResource(RepoActionType.UPDATE, "proj-libs", RepoDetailsType.LOCAL));
        // The overload with a project key judges creating a new repository by its target project:
        // allowed into proj, refused into default.
        assertTrue(projects.canDoToProjectRepoResource(RepoActionType.CREATE, "proj-new", "proj", RepoDetailsType.LOCAL));
        assertFalse(projects.canDoToProjectRepoResource(RepoActionType.CREATE, "new-local", "default", RepoDetailsType.LOCAL));
        assertFalse(projects.canDoToProjectRepoResource(RepoActionType.UPDATE, "other-local", RepoDetailsType.LOCAL));
        // The helper returns true when the user is not authorized: false for proj, true for soft
        // where bob is no admin. An unknown project throws BadRequestException.
        assertFalse(helper.projAdminNotAuthorizedToUpdateRepo(libs, "proj"));
        assertTrue(helper.projAdminNotAuthorizedToUpdateRepo(libs, "soft"));
        assertThrows(BadRequestException.class, () -> helper.projAdminNotAuthorizedToUpdateRepo(libs, "nope"));
        // a project admin may change only layouts, backups and replications of the central config
        CentralConfigService config = program.bean(CentralConfigService.class);
        // A changed URL base is outside what a project admin may change, so saving the edited
        // descriptor fails with the project admin message.
        CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) config.getMutableDescriptor();
        edited.setUrlBase("http://localhost:8081/changed");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> config.saveEditedDescriptorAndReload(edited))
                .getMessage().startsWith("Project admin is not allowed"));
        login("carl");
        assertFalse(projects.canDoToProjectRepoResource(RepoActionType.UPDATE, "proj-libs", RepoDetailsType.LOCAL));
        // carl, a Developer, may not update the project's repositories, and the helper refuses him
        // even when no project is given.
        assertTrue(helper.projAdminNotAuthorizedToUpdateRepo(libs, null));
        login("admin");
        // The platform admin may delete a repository that belongs to no project.
        assertTrue(projects.canDoToProjectRepoResource(RepoActionType.DELETE, "other-local", RepoDetailsType.LOCAL));
    }

    @Test
    void uploadsBeyondAHardQuotaAreRefusedAndSoftQuotasOnlyWarn() {
        // The quota is looked up through the repository's project; -1 marks a repository with no
        // project quota.
        assertEquals(10L, projects.getProjectQuotaSizeByRepository("proj-libs"));
        assertEquals(-1L, projects.getProjectQuotaSizeByRepository("other-local"));
        BasicStatusHolder fits = new BasicStatusHolder();
        // With 6 of 10 bytes used, 4 more fit exactly, while 5 would make 11 and is refused with
        // status 413.
        projects.assertProjectStorageQuota("proj-libs", fits, 4);
        assertFalse(fits.isError());
        BasicStatusHolder tooBig = new BasicStatusHolder();
        projects.assertProjectStorageQuota("proj-libs", tooBig, 5);
        assertEquals(413, tooBig.getStatusCode());
        BasicStatusHolder soft = new BasicStatusHolder();
        // A soft limit only warns, so even 100 bytes over a 5-byte quota is no error.
        projects.assertProjectStorageQuota("soft-local", soft, 100);
        assertFalse(soft.isError());
        // deploys and copies into the project's repositories are held to it
        InternalRepositoryService repositories = program.bean(InternalRepositoryService.class);
        RepoPath outside = RepoPathFactory.create("other-local", "c.bin");
        RepoPath inside = RepoPathFactory.create("proj-libs", "c.bin");
        program.bean(SecurityService.class).doAsSystem(() -> {
            // 5 bytes into proj-libs are refused with 413 while the same bytes deploy outside the
            // project. Copying that file in is refused too and leaves nothing at the target.
            assertEquals(413, repositories.deploy(inside, new ByteArrayInputStream(new byte[5])).getStatusCode());
            assertFalse(repositories.deploy(outside, new ByteArrayInputStream(new byte[5])).isError());
            assertEquals(413, repositories.copy(outside, inside, false, true, true).getStatusCode());
            assertFalse(repositories.exists(inside));
        });
    }

    @Test
    void quotaMailGoesToTheProjectAdminsOncePerPeriod() throws Exception {
        TaskService tasks = program.bean(TaskService.class);
        // The job is scheduled at start because quotas are on. Cancelling it keeps a scheduled run
        // from adding a mail that the assertions count.
        assertTrue(tasks.hasActiveTasks(task -> task.getType() == ProjectStorageQuotaNotificationJob.class));
        // the job runs every hour from the start; here it runs on demand instead
        tasks.cancelTasks(ProjectStorageQuotaNotificationJob.class, true);
        // Delay 0 runs the job at once. proj is above its threshold and is the only project
        // created with quota mail notification.
        tasks.startTask(TaskUtils.createManualTask(ProjectStorageQuotaNotificationJob.class, 0), false);
        await(() -> !mails.isEmpty());
        Mail mail = mails.getFirst();
        // the project admins and the platform admin
        assertEquals(Set.of("bob@example.test", "dora@example.test", "admin@example.test"), Set.copyOf(mail.recipients()));
        assertTrue(mail.data().contains("Subject: Storage quota of project Project One"), mail.data());
        assertTrue(mail.data().contains("Project Project One uses 6 bytes of its storage quota of 10 bytes"), mail.data());
        // proj stays recorded as notified; the second run, awaited until its task is no longer
        // active, adds no further mail.
        assertTrue(program.bean(org.talleto.storage.StorageService.class).getAllProjectsNotifiedOnStorageQuota().containsKey("proj"));
        String again = tasks.startTask(TaskUtils.createManualTask(ProjectStorageQuotaNotificationJob.class, 0), false);
        await(() -> !tasks.hasActiveTasks(task -> task.getTaskId().equals(again)));
        assertEquals(1, mails.size());
    }

    @Test
    void syncJobDropsResourcesOfRepositoriesThatAreGone() throws Exception {
        // Binds a repository that does not exist to proj directly in access, without going through
        // the projects service.
        accessProjects.addProjectResource("proj", ResourceType.REPO, "ghost-local", Set.of("DEV"), true);
        assertEquals("proj", accessProjects.getProjectForResource("ghost-local", ResourceType.REPO));
        // Waits through sync job runs until the missing repository reads as "default"; existing
        // repositories such as proj-libs keep their project.
        ManualJobRun.awaitRuns(program, SyncRepositoriesWithAccessJob.class,
                () -> "default".equals(projects.getProjectKeyOfRepository("ghost-local")));
        assertEquals("proj", projects.getProjectKeyOfRepository("proj-libs"));
    }

    @Test
    void deletingARepositoryLeavesItsProjectButALiveProjectKeepsItsBuildInfoRepository() {
        LocalRepoConfig doomed = LocalRepoConfig.create("proj-doomed", RepoType.Generic);
        program.bean(SecurityService.class).doAsSystem(() -> program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(doomed), false));
        projects.addProjectRepository("proj-doomed", "proj", null);
        // Both deletions go to the interceptor as one batch of local changes.
        RepoConfigChange delete = RepoConfigChange.deleteOf(doomed);
        RepoConfigChange buildInfo = RepoConfigChange.deleteOf(
                program.bean(RepositoryConfigService.class).getRepoConfigByKey("proj-build-info"));
        RepoConfigChanges changes = new RepoConfigChanges(Map.of(RepoDetailsType.LOCAL, List.of(delete, buildInfo)));
        // as the repository removal flow calls the hooks before it deletes
        program.bean(ProjectRepoConfigurationInterceptor.class).onBeforeSave(changes);
        // The deleted repository leaves proj at once. Deleting the build-info repository of a live
        // project is turned into an update of the same key, so it stays in proj.
        assertEquals("default", projects.getProjectKeyOfRepository("proj-doomed"));
        assertEquals(RepoConfigChange.ConfigAction.REPO_UPDATE, buildInfo.getConfigAction());
        assertEquals("proj-build-info", buildInfo.getNewRepoConfig().getKey());
        assertEquals("proj", projects.getProjectKeyOfRepository("proj-build-info"));
    }
}
