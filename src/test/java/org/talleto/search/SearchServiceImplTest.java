/*
 * Starts a program, authenticates as admin, creates a generic local repository and deploys three
 * files. Each file's build.name is app or application, and one file also gets a build.number. The
 * test then checks property search. Search criteria come as alternating keys and values, and a
 * value with an asterisk is sent as a wildcard. Results are reduced to item paths and compared as
 * sets, so result order does not matter.
 */
package org.talleto.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.test.TestProgram;

class SearchServiceImplTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("libs", RepoType.Generic)), false);
        PropertiesService properties = program.bean(PropertiesService.class);
        for (String path : List.of("a/one.jar", "a/two.jar", "b/three.jar")) {
            RepoPath repoPath = RepoPathFactory.create("libs", path);
            // Each file's content is just its path bytes; only its properties matter to the
            // searches.
            program.bean(InternalRepositoryService.class).deploy(repoPath, new ByteArrayInputStream(path.getBytes()));
            // Files under a/ get app and the file under b/ gets application, so app* matches all
            // three while app matches two.
            properties.addProperties(repoPath, "build.name", List.of(path.startsWith("a/") ? "app" : "application"), false);
        }
        properties.addProperties(RepoPathFactory.create("libs", "a/two.jar"), "build.number", List.of("2"), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static Set<String> search(String... criteria) {
        PropertySearchControls controls = new PropertySearchControls();
        // Reads criteria as key and value pairs, so the array length must be even.
        for (int i = 0; i < criteria.length; i += 2) {
            controls.put(criteria[i], criteria[i + 1], criteria[i + 1].contains("*"));
        }
        return program.bean(SearchService.class).searchProperty(controls).getResults().stream()
                .map(result -> result.getItemInfo().getRepoPath().getPath()).collect(Collectors.toSet());
    }

    @Test
    void itemsWithAllThePropertiesThatTheUserMayRead() {
        assertEquals(Set.of("a/one.jar", "a/two.jar"), search("build.name", "app"));
        assertEquals(Set.of("a/one.jar", "a/two.jar", "b/three.jar"), search("build.name", "app*"));
        // Both criteria must match, which leaves only a/two.jar with build number 2.
        assertEquals(Set.of("a/two.jar"), search("build.name", "app", "build.number", "2"));
        // Clearing the security context makes the search anonymous, and an anonymous search
        // returns nothing here.
        SecurityContextHolder.clearContext();
        try {
            assertEquals(Set.of(), search("build.name", "app"), "anonymous reads nothing");
        } finally {
            // Re-authenticates in finally so the thread keeps the admin context after the check.
            program.bean(SecurityService.class).authenticateAsAdmin();
        }
    }
}
