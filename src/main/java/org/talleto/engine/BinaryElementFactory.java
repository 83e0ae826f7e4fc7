/*
 * Builds the binary-store element used when a download is served by redirect. The element pairs
 * the resource's SHA-1, sha2, MD5 and size with a map of string headers describing the artifact,
 * its repository, the caller and the redirect options. getBinaryElement gathers the inputs: an
 * optional xrayUserName taken from the current Spring Security authentication, the request client
 * type, the repository's project key, repo type and package type, and a redirect group header.
 * getHeaderMapForRedirect then assembles the map, and setOriginInfo adds origin fields from the
 * thread's traffic context when one is bound. Nothing is kept between calls; the injected services
 * and thread-bound contexts are read fresh on each call.
 */
package org.talleto.engine;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.fs.RepoResource;
import org.talleto.mime.NamingUtils;
import org.talleto.model.RepoConfig;
import org.talleto.projects.ProjectsService;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.request.InternalRequestContext;
import org.talleto.request.RequestClientType;
import org.talleto.request.RequestResponseHelper;
import org.talleto.resource.RepoResourceInfo;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.utils.AuthenticationUtils;
import org.talleto.traffic.context.TrafficContext;
import org.talleto.traffic.context.TrafficContextThreadLocal;
import org.jfrog.storage.binstore.common.BinaryElementImpl;
import org.jfrog.storage.binstore.ifc.ManualRedirectType;
import org.jfrog.storage.binstore.ifc.RedirectType;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.talleto.engine.DownloadServiceImpl.getHeaderByPriority;
import static org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders.*;

@Service
@RequiredArgsConstructor
@Slf4j
public class BinaryElementFactory {
    /**
     * These final fields are filled through the Lombok-generated constructor. They supply the
     * current user name, a repository's project key and the descriptor flag that governs how the
     * xrayUserName is found.
     */
    @Autowired
    private final SecurityService securityService;
    @Autowired
    private final ProjectsService projectsService;
    @Autowired
    private final CentralConfigService centralConfigService;


    /**
     * Creates a new instance of {@link BinaryElement} holding the resource checksums, size and the
     * headers used for redirecting the download.
     *
     * @param redirectType sign url type to pass on, may be null
     * @return newly created instance of {@link BinaryElement}
     */
    @NonNull
    public BinaryElement getBinaryElement(@NonNull InternalRequestContext requestContext,
                                          @NonNull Repo responseRepo,
                                          @NonNull RepoResource resource,
                                          @NonNull ManualRedirectType manualRedirectType,
                                          @Nullable RedirectType redirectType) {
        // Stays null unless the add-user-name flag is on. A null or empty value later means no
        // SUBJECT header is added.
        String xrayUserName = null;
        if (ConstantValues.isAddUserNameToSignUrlForRedirect.getBoolean()) {
            // When the descriptor requires tokens, only a matching token authentication yields a
            // name. Otherwise the user-agent check in getXrayUserName decides.
            boolean useOnlyTokenForIdentifyingXrayUser = (centralConfigService.getDescriptor()).isUseOnlyTokenForIdentifyingXrayUser();
            log.debug("Use only token for identifying Xray user is [{}]", useOnlyTokenForIdentifyingXrayUser);
            if (useOnlyTokenForIdentifyingXrayUser) {
                xrayUserName = getXrayUserNameFromToken();
            } else {
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

                xrayUserName = getXrayUserName(requestContext, authentication);
            }
            log.debug("Xray user name is [{}]", xrayUserName);
        }
        RequestClientType requestClient = RequestResponseHelper.extractRequestClientType(requestContext.getRequest());
        String projectKey = projectsService.getProjectKeyOfRepository(responseRepo.getKey());
        RepoConfig repoConfig = responseRepo.getRepoConfig();
        String repoType = repoConfig.getRepoType().typeNameLowercase();
        String packageType = repoConfig.getPackageType().getType();
        // Null when no REDIRECT_GROUP header is found, in which case that header is left out of
        // the map.
        String redirectGroupName = getRedirectGroupName(requestContext);

        Map<String, String> headers = getHeaderMapForRedirect(resource.getInfo(), xrayUserName, requestClient,
                redirectGroupName, manualRedirectType, projectKey, repoType, packageType, redirectType);
        // Every checksum and the size come from the same resource info whose repo path fed the
        // headers.
        return new BinaryElementImpl(resource.getInfo().getSha1(), resource.getInfo().getSha2(),
                resource.getInfo().getMd5(), resource.getInfo().getSize(), headers);
    }

    /**
     * Returns the token's subject only when AuthenticationUtils recognises the authentication as
     * that token kind, so the cast is reached only in that case. Any other authentication,
     * including none, gives null.
     */
    private String getXrayUserNameFromToken() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        boolean isXrayTokenAuthentication = AuthenticationUtils.isXrayTokenAuthentication(authentication);
        return isXrayTokenAuthentication
                ? ((AccessTokenAuthentication) authentication).getAccessToken().getSubject()// xray token subject is username
                : null;
    }

    @VisibleForTesting
    String getXrayUserName(InternalRequestContext requestContext, Authentication authentication) {
        String userName = null;
        String xrayUserAgent = RequestResponseHelper.getUserAgentIfXrayUser(requestContext.getRequest(),
                securityService.currentUsername(), authentication);
        if (isNotEmpty(xrayUserAgent) && xrayUserAgent.toLowerCase().contains("xray")) {
            if (authentication instanceof AccessTokenAuthentication) {
                return ((AccessTokenAuthentication) authentication).getAccessToken().getSubject();
            } else {
                return securityService.currentUsername();
            }
        }
        return userName;
    }

    @VisibleForTesting
    @NonNull
    Map<String, String> getHeaderMapForRedirect(@NonNull RepoResourceInfo resourceInfo, @Nullable String xrayUserName,
                                                @NonNull RequestClientType requestClient, String redirectGroupName,
                                                ManualRedirectType manualRedirectType, String projectKey,
                                                String repoType, String packageType, @Nullable RedirectType redirectType) {
        RepoPath resourceRepoPath = resourceInfo.getRepoPath();
        Map<String, String> headers = new HashMap<>();
        if (resourceRepoPath != null) {
            headers.put(ARTIFACT_NAME.getHeaderName(), resourceRepoPath.getName());
            headers.put(REPO_PATH_ID.getHeaderName(), resourceRepoPath.getId());
            // The MIME type is looked up from the artifact path by NamingUtils.
            headers.put(CONTENT_TYPE.getHeaderName(), NamingUtils.getMimeType(resourceInfo.getRepoPath().getPath()).getType());
            headers.put(REPOSITORY_KEY.getHeaderName(), resourceRepoPath.getRepoKey());
            headers.put(PROJECT_KEY.getHeaderName(), projectKey);
            headers.put(ARTIFACT_PATH.getHeaderName(), resourceRepoPath.getPath());
            // Always the current security user, independent of the SUBJECT value added further
            // down.
            headers.put(USERNAME.getHeaderName(), securityService.currentUsername());
            headers.put(REPO_TYPE.getHeaderName(), repoType);
            headers.put(PACKAGE_TYPE.getHeaderName(), packageType);
            // Written as the decimal text of the numeric last-modified value.
            headers.put(ARTIFACT_LAST_MODIFIED.getHeaderName(), String.valueOf(resourceInfo.getLastModified()));

            // Origin headers describe where the request entered, which may differ from the
            // repository actually serving the resource.
            setOriginInfo(projectKey, repoType, packageType, headers, resourceRepoPath);
        }
        if (isNotEmpty(xrayUserName)) {
            headers.put(SUBJECT.getHeaderName(), xrayUserName);
        }
        if (redirectGroupName != null) {
            headers.put(REDIRECT_GROUP.getHeaderName(), redirectGroupName);
        }
        // DEFAULT is signalled by the header being absent; any other value is sent by its enum
        // name.
        if (!manualRedirectType.equals(ManualRedirectType.DEFAULT)) {
            headers.put(MANUAL_REDIRECT_TYPE.getHeaderName(), manualRedirectType.name());
        }
        if (redirectType != null) {
            headers.put(SIGN_URL_TYPE.getHeaderName(), redirectType.name());
        }
        // Debian clients get "true" and every other client type gets "false", so a reader always
        // finds this header.
        if (requestClient == RequestClientType.DEBIAN) {
            headers.put(SKIP_CONTENT_DISPOSITION.getHeaderName(), String.valueOf(true));
        } else {
            headers.put(SKIP_CONTENT_DISPOSITION.getHeaderName(), String.valueOf(false));
        }
        return headers;
    }

    /**
     * Fills the four origin headers from the thread's TrafficContext when one is bound. Otherwise
     * the origin is the serving repository itself, reusing the values already computed for the
     * main headers.
     */
    private void setOriginInfo(String projectKey, String repoType, String packageType, Map<String, String> headers,
                               RepoPath resourceRepoPath) {
        TrafficContext trafficContext = TrafficContextThreadLocal.getTrafficContext();
        if (trafficContext != null) {
            headers.put(ORIGIN_REPOSITORY_KEY.getHeaderName(), trafficContext.getOriginRepoKey());
            headers.put(ORIGIN_PROJECT_KEY.getHeaderName(), trafficContext.getOriginProjectKey());

            // A bound context must carry an origin repo config, because its repo type and package
            // type are read from it directly.
            RepoConfig repoConfig = trafficContext.getOriginRepoConfig();
            headers.put(ORIGIN_REPO_TYPE.getHeaderName(), repoConfig.getRepoType().typeNameLowercase());
            headers.put(ORIGIN_PACKAGE_TYPE.getHeaderName(), repoConfig.getPackageType().getType());
        } else {
            headers.put(ORIGIN_REPOSITORY_KEY.getHeaderName(), resourceRepoPath.getRepoKey());
            headers.put(ORIGIN_PROJECT_KEY.getHeaderName(), projectKey);
            headers.put(ORIGIN_REPO_TYPE.getHeaderName(), repoType);
            headers.put(ORIGIN_PACKAGE_TYPE.getHeaderName(), packageType);
        }
    }

    @VisibleForTesting
    String getRedirectGroupName(InternalRequestContext requestContext) {
        return getHeaderByPriority(requestContext, REDIRECT_GROUP).orElse(null);
    }
}
