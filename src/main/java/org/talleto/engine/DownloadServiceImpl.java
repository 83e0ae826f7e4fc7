package org.talleto.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.jfrog.storage.binstore.ifc.ManualRedirectType;
import org.jfrog.storage.binstore.ifc.RedirectType;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;
import org.springframework.stereotype.Service;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.ArtifactoryResponse;
import org.talleto.api.request.ControlledCacheRedirectService;
import org.talleto.api.request.ExternalProxyRedirectService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.fs.RepoResource;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.ArtifactoryRequest;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.RemoteRequestException;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.spring.Reloadable;

/**
 * The download engine: resolves the requested path in its repository (a remote repository asks its upstream,
 * a virtual one its members), checks the read permission, answers a controlled-cache or caching-proxy client
 * with a redirect when those say so, and else writes the content: a file the upstream still has to send is
 * downloaded (and cached) first; a stored file is read from the binary store through its binary element.
 */
@Slf4j
@Service
@RequiredArgsConstructor
@Reloadable(beanClass = InternalDownloadService.class)
public class DownloadServiceImpl implements InternalDownloadService {

    private final InternalRepositoryService repositoryService;
    private final AuthorizationService authorizationService;
    private final ControlledCacheRedirectService controlledCacheRedirectService;
    private final ExternalProxyRedirectService externalProxyRedirectService;
    private final BinaryElementFactory binaryElementFactory;
    private final ArtifactoryBinaryService binaryService;

    @Override
    public void process(ArtifactoryRequest request, ArtifactoryResponse response) throws IOException {
        RepoPath repoPath = request.getRepoPath();
        Repo<?, ?> repo = repositoryService.repositoryByKey(repoPath.getRepoKey());
        if (repo == null) {
            response.sendError(HttpStatus.SC_NOT_FOUND, "Repository '" + repoPath.getRepoKey() + "' not found", log);
            return;
        }
        if (!authorizationService.canRead(repoPath)) {
            response.sendError(HttpStatus.SC_FORBIDDEN, "Not allowed to read " + repoPath, log);
            return;
        }
        InternalRequestContext context = new DownloadRequestContext(request);
        RepoResource resource = repo.getInfo(context);
        if (!resource.isFound()) {
            int status = resource instanceof UnfoundRepoResource unfound ? unfound.getStatusCode() : HttpStatus.SC_NOT_FOUND;
            response.sendError(status, "Could not find " + repoPath, log);
            return;
        }
        if (controlledCacheRedirectService.shouldRedirect(request, resource, RedirectType.DIRECT)) {
            response.sendRedirect(controlledCacheRedirectService.createRedirectUri(resource.getInfo()).toString());
            return;
        }
        if (externalProxyRedirectService.shouldRedirect(request, resource, RedirectType.DIRECT)) {
            response.sendRedirect(externalProxyRedirectService.createRedirectUri(resource.getInfo()).toString());
            return;
        }
        String mimeType = NamingUtils.getMimeType(resource.getRepoPath().getPath()).getType();
        if (request.isHeadOnly()) {
            response.setHeader("Content-Length", String.valueOf(resource.getSize()));
            response.setHeader("Content-Type", mimeType);
            response.sendSuccess(HttpStatus.SC_OK);
            return;
        }
        Repo<?, ?> responseRepo = resource instanceof RemoteRepoResource ? repo
                : Optional.<Repo<?, ?>>ofNullable(repositoryService.localFederatedOrCachedRepositoryByKey(resource.getRepoKey()))
                .orElse(repo);
        if (resource instanceof RemoteRepoResource) {
            try (ResourceStreamHandle handle = repositoryService.getResourceStreamHandle(context, responseRepo, resource)) {
                response.sendStream(handle.getInputStream(), handle.getSize(), mimeType);
            } catch (RepoRejectException e) {
                response.sendError(HttpStatus.SC_FORBIDDEN, e.getMessage(), log);
            } catch (RemoteRequestException e) {
                response.sendError(e.getRemoteReturnCode() > 0 ? e.getRemoteReturnCode() : HttpStatus.SC_BAD_GATEWAY,
                        e.getMessage(), log);
            }
            return;
        }
        try (InputStream content = binaryService.getBinary(binaryElementFactory.getBinaryElement(context, responseRepo,
                resource, ManualRedirectType.DEFAULT, null))) {
            response.sendStream(content, resource.getSize(), mimeType);
        }
    }

    /**
     * @return the value of the binary element header in the request's headers (name compared
     * without regard to case), empty when absent or blank
     */
    public static Optional<String> getHeaderByPriority(InternalRequestContext requestContext, BinaryElementHeaders header) {
        if (requestContext == null || header == null) {
            return Optional.empty();
        }
        Map<String, String> headers = requestContext.getRequestHeaders();
        if (headers == null) {
            return Optional.empty();
        }
        String name = header.getHeaderName();
        String value = headers.get(name);
        if (value == null) {
            value = headers.entrySet().stream()
                    .filter(entry -> name.equalsIgnoreCase(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
        return StringUtils.isBlank(value) ? Optional.empty() : Optional.of(value);
    }
}
