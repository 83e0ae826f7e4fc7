package org.talleto.maven;

import com.google.common.base.Charsets;

import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.commons.io.IOUtils;
import org.talleto.api.maven.MavenArtifactInfo;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.common.status.StatusHolder;
import org.talleto.exception.http.BadRequestException;
import org.talleto.exception.http.NotFoundException;
import org.talleto.fs.RepoResource;
import org.talleto.mime.NamingUtils;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.rest.exception.RestException;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.storage.io.InputStreamSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maven service helper.
 */
@Component
public class MavenServiceHelper {

    private static final Logger log = LoggerFactory.getLogger(MavenServiceHelper.class);

    private final InternalRepositoryService repositoryService;

    @Autowired
    public MavenServiceHelper(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Checks run in this order: the repository exists and is Maven, the path has a jar-variant
     * name, the resource is found and not blocked, and the file exists. The first failing check
     * throws, and nothing is deployed.
     */
    public void generateAndDeployPom(String repoKey, String pathInRepo) {
        LocalRepo localRepo = getLocalRepo(repoKey);
        RepoPath repoPath = getJarRepoPath(pathInRepo, repoKey);

        RepoResource jarResource = getRepoResource(repoKey, pathInRepo, localRepo, repoPath);
        RepoPath jarRepoPath = jarResource.getRepoPath();

        VfsFile jarVfsFile = getJarVfsFile(repoKey, pathInRepo, localRepo, jarRepoPath);

        generateAndDeployPomFromJar(jarVfsFile);
    }

    /**
     * Retrieves the {@link VfsFile} for a given JAR file from the specified local repository.
     *
     * @param repoKey     the repository key
     * @param pathInRepo  the file path
     * @param localRepo   the local repository
     * @param jarRepoPath the JAR file repository path
     * @return the JAR VFS file
     * @throws NotFoundException if the file is not found
     */
    private VfsFile getJarVfsFile(String repoKey, String pathInRepo, LocalRepo localRepo, RepoPath jarRepoPath) {
        VfsFile jarVfsFile = localRepo.getImmutableFile(jarRepoPath);

        if (jarVfsFile == null) {
            throw new NotFoundException("Unable to find file '" + pathInRepo + "' in local repository '" + repoKey + "'");
        }

        return jarVfsFile;
    }

    /**
     * Retrieves the {@link RepoResource} for the specified JAR file from the given local repository.
     * Ensures the resource is found and not blocked.
     *
     * @param repoKey         the repository key
     * @param pathInRepo      the file path
     * @param localRepo       the local repository
     * @param jarRepoPathIncl the JAR file repository path
     * @return the JAR {@link RepoResource}
     * @throws NotFoundException if the file is not found
     * @throws BadRequestException if the file is blocked
     */
    private RepoResource getRepoResource(String repoKey, String pathInRepo, LocalRepo localRepo, RepoPath jarRepoPathIncl) {
        // The repository is asked through a download request context, so blocked state is reported
        // along with found state.
        RepoResource jarResource = getRepoResource(jarRepoPathIncl, localRepo);

        if (!jarResource.isFound()) {
            throw new NotFoundException("Unable to find file '" + pathInRepo + "' in local repository '" + repoKey + "'");
        }
        if (jarResource.isBlocked()) {
            throw new BadRequestException("'" + pathInRepo + "' of repo '" + repoKey + "' is blocked");
        }

        return jarResource;
    }

    /**
     * Retrieves the {@link RepoPath} for a JAR file in the specified repository.
     * Validates if the given path is a JAR, WAR, or EAR file.
     *
     * @param pathInRepo the file path
     * @param repoKey    the repository key
     * @return the repository path of the JAR file
     * @throws BadRequestException if the file is not a valid JAR, WAR, or EAR
     */
    private RepoPath getJarRepoPath(String pathInRepo, String repoKey) {
        // This check uses the file name only. It runs before the file is looked up in the
        // repository.
        if (!NamingUtils.isJarVariant(pathInRepo)) {
            throw new BadRequestException("'" + pathInRepo + "' is not a JAR, WAR or EAR file");
        }

        return new RepoPathImpl(repoKey, pathInRepo);
    }

    /**
     * Retrieves the {@link LocalRepo} for the specified repository key.
     * Validates if the repository exists and is a Maven repository.
     *
     * @param repoKey the repository key
     * @return the local repository
     * @throws NotFoundException if the repository is not found
     * @throws BadRequestException if the repository is not a Maven repository
     */
    private LocalRepo getLocalRepo(String repoKey) {
        // Federated repositories are accepted here the same way as local ones.
        LocalRepo localRepo = repositoryService.localOrFederatedRepositoryByKey(repoKey);

        if (localRepo == null) {
            throw new NotFoundException("Unable to find local repository '" + repoKey + "'");
        }
        if (!localRepo.getDescriptor().getType().isMavenGroup()) {
            throw new BadRequestException("Repository '" + repoKey + "' is not a maven repository");
        }
        return localRepo;
    }

    /**
     * Retrieves the {@link RepoResource} for a given {@link RepoPath} in the specified {@link LocalRepo}.
     *
     * @param repoPath  the repository path
     * @param localRepo the local repository
     * @return the repository resource
     */
    private RepoResource getRepoResource(RepoPath repoPath, LocalRepo localRepo) {
        InternalArtifactoryRequest artifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        DownloadRequestContext requestContext = new DownloadRequestContext(artifactoryRequest);
        return localRepo.getInfo(requestContext);
    }

    /**
     * Generates and deploys a POM file for a given JAR file.
     * Extracts artifact information from the JAR and creates a corresponding POM file in the repository.
     *
     * @param jarVfsFile the JAR file
     * @throws RestException if POM file generation fails
     */
    private void generateAndDeployPomFromJar(VfsFile jarVfsFile) {
        InputStreamSupplier inputStreamSupplier = InputStreamSupplier.of(jarVfsFile);

        PomResult pomResult = MavenModelUtils.getOrGeneratePomModelFromJarVariant(inputStreamSupplier);

        MavenArtifactInfo mavenArtifactInfo = MavenModelUtils.mavenModelToArtifactInfo(pomResult.getPomAsModel());
        RepoPath jarRepoPath = jarVfsFile.getRepoPath();

        // The pom is deployed next to the jar
        RepoPath pomPath = InternalRepoPathFactory.create(jarRepoPath.getParent(), MavenModelUtils.getPomFileName(mavenArtifactInfo));
        InputStream inputStream;
        try {
            // The pom text is always encoded as UTF-8. Only an unsupported-charset failure is
            // converted into a RestException here.
            inputStream = IOUtils.toInputStream(pomResult.getPomAsString(), Charsets.UTF_8.name());
        } catch (UnsupportedCharsetException e) {
            String message = String.format("Failed to generate pom for '%s' in local repository '%s'",
                    jarRepoPath.getPath(), jarRepoPath.getRepoKey());

            log.debug(message, e);
            throw new RestException(message);
        }

        // Deploy failures come back through the status holder rather than as exceptions. They are
        // turned into a RestException on the next line.
        StatusHolder statusHolder = repositoryService.deploy(pomPath, inputStream);

        throwIfError(statusHolder);
    }

    /**
     * Throws a RestException if the provided StatusHolder indicates an error.
     *
     * @param statusHolder the StatusHolder to check
     * @throws RestException if the statusHolder indicates an error
     */
    public static void throwIfError(StatusHolder statusHolder) {
        // The thrown exception keeps the holder's own status code and message, so callers see the
        // deploy error as it was reported.
        if (statusHolder.isError()) {
            throw new RestException(statusHolder.getStatusCode(), statusHolder.getStatusMsg());
        }
    }
}
