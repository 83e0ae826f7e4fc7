/*
 * Stores a file in a pipe-info repository picked or created from an optional repo key and optional
 * project key. saveContent first validates both keys, then getAndCreatePipeRepo resolves the
 * target name, creating a missing repository under system privileges and checking that an existing
 * one is a local pipe-info repo. Only after that is deploy permission checked and the stream
 * deployed. Names follow '<project>-pipe-info', with 'artifactory-pipe-info' for the default
 * project. Bad input ends in IllegalArgumentException through throwException; a failed deploy
 * becomes a RestException.
 */
package org.talleto.pipelines;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.status.StatusHolder;
import org.talleto.exception.http.ForbiddenException;
import org.talleto.model.LocalConfig;
import org.talleto.model.RepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.projects.ProjectsUtils;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepoConfigFactory;
import org.talleto.repo.system.SystemRepos;
import org.talleto.rest.exception.RestException;
import org.jfrog.access.client.project.ProjectSlimEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PipelinesServiceImpl implements InternalPipelinesService {
    private ProjectsService projectsService;
    private AuthorizationService authService;
    private SecurityService securityService;
    private InternalRepositoryService internalRepositoryService;
    private SystemRepoConfigFactory systemRepoConfigFactory;

    @Autowired
    public void setAuthService(AuthorizationService authService) {
        this.authService = authService;
    }

    @Autowired
    public void setInternalRepositoryService(InternalRepositoryService internalRepositoryService) {
        this.internalRepositoryService = internalRepositoryService;
    }

    @Autowired
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Autowired
    public void setProjectsService(ProjectsService projectsService) {
        this.projectsService = projectsService;
    }

    @Autowired
    public void setSystemRepoConfigFactory(SystemRepoConfigFactory systemRepoConfigFactory) {
        this.systemRepoConfigFactory = systemRepoConfigFactory;
    }

    @Override
    public boolean isPipeInfoRepo(String repoName) {
        return internalRepositoryService.isPipeInfoRepository(repoName);
    }

    @Override
    public void saveContent(String filePath, String pipeRepoKey, String projectKey, InputStream inputStream)
            throws IOException {
        // Validation runs first, so a malformed repo key or an unknown project key fails before
        // any repository is created.
        validateProvidedParams(pipeRepoKey, projectKey);
        // The repository is resolved, and possibly created, before the permission check, which is
        // made against the final repo and file path.
        String finalPipeRepoName = getAndCreatePipeRepo(pipeRepoKey, projectKey);
        RepoPath fileRepoPath = RepoPathFactory.create(finalPipeRepoName, filePath);
        log.debug("Saving {} to {}", filePath, finalPipeRepoName);
        if (!authService.canDeploy(fileRepoPath)) {
            String message =
                    String.format("User %s is not permitted to use this api", securityService.currentUsername());
            log.error(message);
            throw new ForbiddenException(message);
        }
        // Try-with-resources closes the caller's stream after deploy, whether it returns or
        // throws; stream and inputStream are the same object.
        try (InputStream stream = inputStream) {
            StatusHolder statusHolder = internalRepositoryService.deploy(fileRepoPath, inputStream);
            throwIfError(statusHolder);
            String path = fileRepoPath.toPath();
            log.debug("File saved to {}", path);
        }
    }

    /**
     * Converts an error status into a RestException that carries the holder's status code and
     * message; a non-error status returns quietly.
     */
    public static void throwIfError(StatusHolder statusHolder) {
        if (statusHolder.isError()) {
            throw new RestException(statusHolder.getStatusCode(), statusHolder.getStatusMsg());
        }
    }


    @SuppressWarnings("WeakerAccess")
    String createAndRetrieveRepoName(String projectKey) {
        // For project key "proj" the name is "proj-pipe-info"; for the default project it is
        // "artifactory-pipe-info".
        String requiredRepoName = getRepoName(projectKey);
        log.debug("Looking for pipe-info repository {} for project key {}.", requiredRepoName, projectKey);
        createPipeInfoRepoIfNeeded(requiredRepoName, projectKey);
        return requiredRepoName;
    }

    @SuppressWarnings("WeakerAccess")
    String getRepoName(String projectKey) {
        if (ProjectsUtils.isDefaultProject(projectKey)) {
            return "artifactory" + PIPE_INFO_REPO_SUFFIX;
        }
        return projectKey + PIPE_INFO_REPO_SUFFIX;
    }

    @SuppressWarnings("WeakerAccess")
    void createPipeInfoRepoIfNeeded(String repoKey, String projectKey) {
        // A null config means no repository has this key yet, so it is created; otherwise the
        // existing one must be usable as a pipe-info repo.
        RepoConfig repoConfig = internalRepositoryService.getRepositoryConfigByKey(repoKey);
        if (repoConfig == null) {
            createRepoAndAddToProject(repoKey, projectKey);
            return;
        }
        validateExistingRepo(repoKey, repoConfig);
    }

    @SuppressWarnings("WeakerAccess")
    void validateExistingRepo(String repoKey, RepoConfig repoConfig) {
        // An existing repo is accepted only if it is local and of the pipe-info package type; any
        // other repo with that key makes the name unusable.
        if (repoConfig instanceof LocalConfig && repoConfig.getPackageType().isPipeInfo()) {
            log.debug("Repository {} already exists", repoKey);
        } else {
            throwException("Repository key " + repoKey + " is already taken");
        }
    }

    @SuppressWarnings("WeakerAccess")
    void createRepoAndAddToProject(String repoKey, String projectKey) {
        log.debug("Repository {} not found, trying to create", repoKey);
        // Creation and project assignment run as the system user, so the calling user's own
        // permissions do not limit them.
        securityService.doAsSystem(() -> {
            log.debug("Creating repo {}", repoKey);
            systemRepoConfigFactory.buildSystemRepo(SystemRepos.SystemRepoConfig.PIPEINFO, repoKey);
            if (!ProjectsUtils.isDefaultProject(projectKey)) {
                log.debug("Adding the repo {} to project key {}", repoKey, projectKey);
                // Default-project repos are not added to any project; others join the project with
                // the single value "DEV".
                projectsService.addProjectRepository(repoKey, projectKey, Set.of("DEV"));
            }
        });
    }

    /**
     * Chooses the target by which keys are given. Project key only: the name comes from the
     * project, e.g. "proj" gives "proj-pipe-info". Both: the repo must be "<project>-pipe-info".
     * Repo only: the project is derived from the repo key. Neither: "artifactory-pipe-info" in the
     * default project.
     */
    @SuppressWarnings("WeakerAccess")
    String getAndCreatePipeRepo(String pipeRepo, String projectKey) {
        // Just provide a project key
        if (StringUtils.isBlank(pipeRepo) && StringUtils.isNotBlank(projectKey)) {
            return createAndRetrieveRepoName(projectKey);
        }
        // A repo key without the pipe-info suffix is rejected here, before any repository is
        // looked up or created.
        if (StringUtils.isNotBlank(pipeRepo) && !pipeRepo.endsWith(PIPE_INFO_REPO_SUFFIX)) {
            throwException(String.format("Repository %s doesn't meet the pipeline info convention", pipeRepo));
        }
        // Provide both pipe repo and project key
        if (StringUtils.isNotBlank(pipeRepo) && StringUtils.isNotBlank(projectKey)) {
            createRepoBasedOnProjectAndRepo(pipeRepo, projectKey);
            return pipeRepo;
        }
        // Use default patterns
        createPipeRepoIfNeededBasedOnRepo(pipeRepo);
        // The helper maps an empty key to the default name only inside itself, so the default is
        // set again here for the return value.
        if (StringUtils.isBlank(pipeRepo)) {
            pipeRepo = "artifactory" + PIPE_INFO_REPO_SUFFIX;
        }
        return pipeRepo;
    }

    @SuppressWarnings("WeakerAccess")
    void createPipeRepoIfNeededBasedOnRepo(String pipeRepo) {
        if (StringUtils.isEmpty(pipeRepo)) {
            pipeRepo = "artifactory" + PIPE_INFO_REPO_SUFFIX;
        }

        // The default repository bypasses the project lookup and is created or checked under the
        // "default" project key.
        if (("artifactory" + PIPE_INFO_REPO_SUFFIX).equals(pipeRepo)) {
            log.debug("Repository {} part of the default project", pipeRepo);
            createPipeInfoRepoIfNeeded(pipeRepo, "default");
            return;
        }

        // The project key is taken from the repo key itself; if no project matches it, the call
        // fails instead of creating a repo outside any project.
        String projectKeyFromRepoKey = ProjectsUtils.getProjectKeyFromRepoKey(pipeRepo);
        ProjectSlimEntity projectSpec = projectsService.getProjectSpec(projectKeyFromRepoKey);
        if (projectSpec != null) {
            createPipeInfoRepoIfNeeded(pipeRepo, projectSpec.getProjectKey());
            return;
        }
        String message = "No project matches the project key " + projectKeyFromRepoKey + " prefix";
        throwException(message);
    }

    @SuppressWarnings("WeakerAccess")
    void createRepoBasedOnProjectAndRepo(String pipeRepo, String projectKey) {
        // The repo must be named exactly after the project, e.g. project "abc" accepts only
        // "abc-pipe-info".
        if (!pipeRepo.equals(projectKey + PIPE_INFO_REPO_SUFFIX)) {
            throwException(String.format("Repository %s doesn't belong to project key %s",
                    pipeRepo, projectKey));
        }

        Set<String> projectRepos = projectsService.getProjectRepositoriesKeys(projectKey, false);
        // Already assigned to the project, so nothing is created or checked further.
        if (projectRepos.contains(pipeRepo)) {
            log.debug("Found repository {} that belongs to project key {}", pipeRepo, projectKey);
            return;
        }
        // A repo that exists but is outside the project is rejected rather than reused or
        // reassigned.
        if (internalRepositoryService.getRepositoryConfigByKey(pipeRepo) != null) {
            String message = "Found repo " + pipeRepo + ", however, this repo doesn't belong to project " + projectKey;
            throwException(message);
        }
        createRepoAndAddToProject(pipeRepo, projectKey);

    }

    @SuppressWarnings("WeakerAccess")
    void validateProvidedParams(String pipeRepo, String projectKey) {
        // The project key is checked first, so with both keys bad the project error is the one
        // reported.
        validateProjectKey(projectKey);
        validatePipeRepo(pipeRepo);
    }

    private void validatePipeRepo(String pipeRepo) {
        // A blank repo key is allowed here; getAndCreatePipeRepo then derives the name from the
        // project key or falls back to the default.
        if (StringUtils.isBlank(pipeRepo)) {
            return;
        }
        if (!pipeRepo.endsWith(PIPE_INFO_REPO_SUFFIX)) {
            String message = String.format("Pipe repo %s is not matching the convention of pipe info repos", pipeRepo);
            throwException(message);
        }

        // Besides the suffix, the key must yield a non-blank project key, which the repo-only path
        // later uses to look up the project.
        String projectKeyFromRepoKey = ProjectsUtils.getProjectKeyFromRepoKey(pipeRepo);
        if (StringUtils.isBlank(projectKeyFromRepoKey)) {
            String message = String.format("Pipe repo %s is not matching the convention of pipe info repos", pipeRepo);
            throwException(message);
        }
    }

    private void validateProjectKey(String projectKey) {
        if (StringUtils.isBlank(projectKey)) {
            return;
        }

        // A non-blank key must name an existing project; a blank one is allowed and handled by the
        // naming rules.
        ProjectSlimEntity projectSpec = projectsService.getProjectSpec(projectKey);
        if (projectSpec == null) {
            String message = "No project matches the project key " + projectKey + " prefix";
            throwException(message);
        }
    }

    /**
     * Logs the message at error level before throwing, so every validation failure in this class
     * is both logged and raised as IllegalArgumentException.
     */
    private void throwException(String message) {
        log.error(message);
        throw new IllegalArgumentException(message);
    }
}
