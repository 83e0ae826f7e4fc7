/*
 * Connects the package handler's security needs to the platform's security, access and user-store
 * services. Permission checks build a repo path from key and path and ask the authorization
 * service. Token work goes through the access service, the token manager or the token provider,
 * with manager and provider results unwrapped by tokenFromOAuthModel. Basic-auth login briefly
 * swaps the security context and always restores it. The only mutable state is secretKey, derived
 * once from the master key during construction; when no master key exists it stays null and the
 * PBE encrypt and decrypt methods return their input unchanged.
 */
package org.talleto.ph;

import com.google.common.collect.Lists;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.model.PackageAuthTokenCacheKey;
import com.jfrog.ph.acl.model.PackageTokenType;
import com.jfrog.ph.acl.model.SimpleUser;
import com.jfrog.ph.acl.service.PackageSecurityService;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.SecretKey;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.ConstantValues;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.repo.RepoPathFactory;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.access.AccessTokenAuthenticationException;
import org.talleto.security.props.auth.TokenManager;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.props.auth.model.TokenKeyValue;
import org.talleto.security.props.auth.model.TokenManagerKey;
import org.talleto.security.props.auth.model.TokenType;
import org.talleto.security.providermgr.ArtifactoryCacheKey;
import org.talleto.security.token.ArtifactoryTokenProvider;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.util.date.DateUtils;
import org.jfrog.access.client.AccessClientException;
import org.jfrog.access.client.auth.AccessPrincipal;
import org.jfrog.access.client.auth.LoginResult;
import org.jfrog.common.ExceptionLogUtils;
import org.jfrog.security.crypto.JFrogCryptoHelper;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

@Slf4j
public class PackageSecurityServiceImpl implements PackageSecurityService {

    /**
     * Used both as a log prefix and as both message arguments of the thrown PackageException.
     */
    public static final String FAILED_TO_AUTHENTICATE_LOCALLY = "Failed to authenticate locally.";
    public static final String LOCAL_TOKEN_CREATION_FAILED = "Local token creation failed";
    private final InternalSecurityService securityService;
    private final AuthorizationService authorizationService;
    private final AccessService accessService;
    private final AuthenticationManager authenticationManager;
    private final UserGroupStoreService userGroupStoreService;
    private final TokenManager tokenManager;
    private final ArtifactoryTokenProvider artifactoryTokenProvider;

    /**
     * Null when no master key was found; written only by setSecretKey from the constructor.
     */
    private SecretKey secretKey;

    public PackageSecurityServiceImpl(InternalSecurityService securityService, AuthorizationService authorizationService,
                                      AccessService accessService, AuthenticationManager authenticationManager,
                                      UserGroupStoreService userGroupStoreService, TokenManager tokenManager,
                                      ArtifactoryTokenProvider artifactoryTokenProvider) {
        this.authorizationService = authorizationService;
        this.securityService = securityService;
        this.accessService = accessService;
        this.authenticationManager = authenticationManager;
        this.userGroupStoreService = userGroupStoreService;
        this.tokenManager = tokenManager;
        this.artifactoryTokenProvider = artifactoryTokenProvider;
        setSecretKey();
    }

    private void setSecretKey() {
        // Reads the master key from the home's system config. A missing key is logged and leaves
        // secretKey null rather than failing construction.
        String masterKey =
                ArtifactoryHome.get().getSysConfig().helper().getMasterKey().orElse(null);
        if (masterKey == null) {
            log.info("No master.key was found");
            return;
        }
        secretKey = JFrogCryptoHelper.generatePbeKey(masterKey);
    }

    /**
     * Each can method asks the authorization service about one repo path built from key and path;
     * canWrite asks about the deploy permission.
     */
    public boolean canRead(String repoKey, String path) {
        return authorizationService.canRead(RepoPathFactory.create(repoKey, path));
    }

    public boolean canWrite(String repoKey, String path) {
        return authorizationService.canDeploy(RepoPathFactory.create(repoKey, path));
    }

    public boolean canAnnotate(String repoKey, String path) {
        return authorizationService.canAnnotate(RepoPathFactory.create(repoKey, path));
    }

    public boolean canDelete(String repoKey, String path) {
        return authorizationService.canDelete(RepoPathFactory.create(repoKey, path));
    }

    public boolean canManage(String repoKey, String path) {
        return authorizationService.canManage(RepoPathFactory.create(repoKey, path));
    }

    /**
     * A PackageException thrown by the callable passes through unchanged. Any other exception is
     * wrapped as status 500, with its message used for both message fields.
     */
    public <V> V callAsSystem(Callable<V> callable) throws PackageException {
        try {
            return securityService.callAsSystem(callable);
        } catch (PackageException e) {
            throw e;
        } catch (Exception e) {
            throw new PackageException(500, e.getMessage(), e.getMessage(), e);
        }
    }

    public boolean isAnonymous() {
        return securityService.isAnonymous();
    }

    public boolean isAnonAccessEnabled() {
        return securityService.isAnonAccessEnabled();
    }

    @Override
    @NonNull
    public String getCurrentUserName() {
        return securityService.currentUsername();
    }

    @NonNull
    public String getSystemUserName () {
        // A fixed name, not looked up from the security service.
        return "_system_";
    }

    public boolean isAuthenticated() {
        return securityService.isAuthenticated();
    }

    /**
     * Returns a token in one of two ways. If the manager yields an AccessTokenAuthentication, its
     * existing token value is returned; otherwise the new authentication is put in the context and
     * a fresh token is created for the user. Bad credentials or token authentication errors give
     * 401. Any other failure, including a PackageException from token creation, becomes 400 with
     * the same message.
     */
    @NonNull
    public String loginAndGenerateAccessTokenWithBasicAuth(String userName, String password) throws PackageException {
        // Saved so the finally block can restore the caller's authentication on every path,
        // including the early return and both failures.
        Authentication originalAuth = SecurityContextHolder.getContext().getAuthentication();
        UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(userName, password);
        try {
            Authentication authentication = authenticationManager.authenticate(authenticationToken);
            if (authentication instanceof AccessTokenAuthentication accessTokenAuthentication) {
                return accessTokenAuthentication.getAccessTokenValue();
            }
            // The token is created while the newly authenticated user is in the context.
            SecurityContextHolder.getContext().setAuthentication(authentication);
            return generateAccessTokenForUser(userName);
        } catch (BadCredentialsException | AccessTokenAuthenticationException e) {
            log.warn("{} for user: '{}'", FAILED_TO_AUTHENTICATE_LOCALLY, userName, e);
            throw new PackageException(401, FAILED_TO_AUTHENTICATE_LOCALLY, FAILED_TO_AUTHENTICATE_LOCALLY);
        } catch (Exception e) {
            log.error("{}:{}", FAILED_TO_AUTHENTICATE_LOCALLY, e.getMessage());
            log.debug("{} for user: '{}'", FAILED_TO_AUTHENTICATE_LOCALLY, userName, e);
            throw new PackageException(400, FAILED_TO_AUTHENTICATE_LOCALLY, FAILED_TO_AUTHENTICATE_LOCALLY);
        } finally {
            SecurityContextHolder.getContext().setAuthentication(originalAuth);
        }
    }

    /**
     * An AccessClientException is only logged at debug and the method returns normally; any other
     * error becomes a 400 'Logout locally failed'.
     */
    public void revokeToken(String token) throws PackageException {
        try {
            accessService.revokeToken(token);
        } catch (AccessClientException accessClientException) {
            log.debug(accessClientException.getMessage());
        } catch (Exception e) {
            String msg = "Logout locally failed";
            log.warn(msg + ": error on token revoke." , e.getMessage());
            log.debug(msg + ": error on token revoke" , e);
            throw new PackageException(400, msg, msg);
        }
    }

    /**
     * Builds a SimpleUser from the context's authentication. A null or unauthenticated
     * authentication fails at once. Blank credentials skip both lookups and reach the final
     * 'couldn't be found' error.
     */
    public SimpleUser getCurrentUserDetails() throws PackageException {
        // Only an authenticated user can perform this action
        Authentication authentication = AuthenticationHelper.getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            String msg = "User is unauthenticated";
            throw new PackageException(400, msg, msg);
        }
        // The principal is cast to UserDetails and the credentials to String, so both must have
        // those types.
        String authUsername = ((UserDetails) authentication.getPrincipal()).getUsername();
        String password = (String) authentication.getCredentials();
        if (StringUtils.isNotBlank(password)) {

            // authentication is by access token
            if (authentication instanceof AccessTokenAuthentication accessTokenAuthentication) {
                // The username comes from the token's subject, not the principal. Email stays
                // empty unless the principal is the org.talleto.security SimpleUser, and the token
                // itself is returned as the password.
                String username = accessService.extractSubjectUsername(accessTokenAuthentication.getAccessToken());
                String email = "";
                if (accessTokenAuthentication.getPrincipal() instanceof org.talleto.security.SimpleUser simpleUser) {
                    email = simpleUser.getEmail();
                }
                MutableUserInfo transientUser = new UserInfoBuilder(username).email(email).transientUser().build();

                return new SimpleUser(transientUser.getUsername(), password, transientUser.getEmail());
            }

            // authentication is by username and password or API key
            UserInfo user = userGroupStoreService.findUser(authUsername);
            // Reached for password or API-key logins; an unknown user falls through to the
            // not-found error.
            if (user != null) {
                // If it is not API key, create encrypted password if necessary
                if (!CryptoHelper.isApiKey(password)) {
                    // API keys are returned as given; a plain password may be replaced by its
                    // encrypted form.
                    password = securityService.createEncryptedPasswordIfNeeded(user, password);
                }
                return new SimpleUser(authUsername, password, user.getEmail());
            }
        }
        String msg = "The user: '" + authentication.getPrincipal() + "' couldn't be found";
        throw new PackageException(400, msg, msg);
    }

    @Nullable
    public String getUserNameByAccessTokenValue(@NonNull String accessTokenValue) {

        try {
            // Authenticates with an empty username and the token as the credential. The name is
            // returned only if login succeeds with a principal; an AccessClientException is logged
            // and yields null.
            LoginResult loginResult = accessService.getGrpcAuthClient().authenticate("",
                    accessTokenValue);
            if (loginResult.isSuccessful() && loginResult.getPrincipal() != null) {
                return ((AccessPrincipal) loginResult.getPrincipal()).getName();
            }
        } catch (AccessClientException e) {
            ExceptionLogUtils.debugOrError(log, "Failed to authenticate user by access token", e);
        }
        return null;
    }

    @Nullable
    public SimpleUser findUserByProperty(String key, String val, boolean exactKeyMatch) {
        // The stored password is copied into the SimpleUser as the store returns it; no match
        // gives null.
        UserInfo userInfo = userGroupStoreService.findUserByProperty(key, val, exactKeyMatch);
        if (userInfo != null) {
            return new SimpleUser(userInfo.getUsername(), userInfo.getPassword(), userInfo.getEmail());
        }
        return null;
    }

    public boolean addUserProperty(String username, String key, String value) {
       return userGroupStoreService.addUserProperty(username, key, value);
    }

    public boolean deleteUserProperty(String username, String propKey) {
        return userGroupStoreService.deleteUserProperty(username, propKey);
    }

    public String encryptIfNeeded(String password) {
        // Both helpers use the home's crypto settings, and CryptoHelper decides whether a value is
        // changed.
        return CryptoHelper.encryptIfNeeded(ArtifactoryHome.get(), password);
    }

    public String decryptIfNeeded(String password) {
        return CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), password);
    }

    public String createTokenAsSystem(String userName, PackageTokenType packageTokenType) throws Exception {
        // Maps the type, then creates the token as the system user. The token is wrapped in an
        // AuthenticationModel stamped with the current time so tokenFromOAuthModel can unwrap the
        // token string.
        TokenType tokenType = mapToTokenType(packageTokenType);
        TokenKeyValue tokenKeyValue = securityService.callAsSystem(() ->
                tokenManager.createToken(new TokenManagerKey(userName, tokenType))
        );
        OauthModel oauthModel = new AuthenticationModel(tokenKeyValue.getToken(),
                DateUtils.formatBuildDate(System.currentTimeMillis()), (int) tokenKeyValue.getExpiresIn());
        return tokenFromOAuthModel(oauthModel);
    }

    public String getToken(PackageAuthTokenCacheKey cacheKey) {
        TokenType tokenType = mapToTokenType(cacheKey.getTokenType());
        // The token provider receives a cache key built from user, auth header, repo key and token
        // type. An error model from it surfaces as a WebApplicationException with that model's
        // status.
        ArtifactoryCacheKey artifactoryCacheKey = new PackageHandlerCacheKey(cacheKey.getUser(),cacheKey.getAuthHeader(),cacheKey.getRepoKey(),tokenType);
        return tokenFromOAuthModel(artifactoryTokenProvider.getToken(artifactoryCacheKey));
    }

    @NonNull
    private TokenType mapToTokenType(PackageTokenType packageTokenType) throws IllegalArgumentException {
        // Relies on both enums sharing constant names; a package token type with no same-named
        // TokenType throws IllegalArgumentException.
        return TokenType.valueOf(packageTokenType.name());
    }

    @NonNull
    private String tokenFromOAuthModel(OauthModel oauthModel) throws WebApplicationException {
        if (oauthModel instanceof AuthenticationModel authenticationModel) {
            return authenticationModel.getToken();
        }
        if (oauthModel instanceof OauthErrorModel oauthErrorModel) {
            log.debug("An error occurred while trying to generate token");
            throw new WebApplicationException(errorResponse(oauthErrorModel));
        }
        log.debug("Unexpected OauthModel: {}" , oauthModel == null ? null : oauthModel.getClass());
        throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }

    private Response errorResponse(OauthErrorModel errorModel) {
        int status = errorModel.getStatusCode();
        String message = errorModel.getMessage();
        return Response.status(status).entity(message).build();
    }

    private String generateAccessTokenForUser(String username) throws PackageException {
        try {
            // The token is for the given user, expires after the configured generic token lifetime
            // in seconds, cannot be refreshed, and carries a single scope entry.
            UserTokenSpec tokenSpec = UserTokenSpec
                    .create(username)
                    .expiresIn(ConstantValues.genericTokensExpirationTimeSecs.getLong())
                    .refreshable(false)
                    .scope(Lists.newArrayList("member-of-groups:*"));

            return accessService.createToken(tokenSpec, true, false).getTokenValue();
        } catch (Exception e) {
            log.warn("{}: {}", LOCAL_TOKEN_CREATION_FAILED, e.getMessage());
            log.debug("{} for user: '{}'", LOCAL_TOKEN_CREATION_FAILED, username, e);
            throw new PackageException(400, LOCAL_TOKEN_CREATION_FAILED, LOCAL_TOKEN_CREATION_FAILED);
        }
    }

    public boolean shouldHideUnauthorizedResources(){
        return securityService.shouldHideUnauthorizedResources();
    }


    public String decryptStringWithPbeKey(String content) {
        // Without a master key the content is returned unchanged, matching
        // encryptStringWithPbeKey, so a round trip still gives back the input.
        if (secretKey == null) {
            log.debug("Secret key is null, returning original content");
            return content;
        }
        // Expects Base64 text. The decoded bytes are decrypted with the PBE key and read as UTF-8,
        // and non-Base64 input makes the decoder throw IllegalArgumentException.
        return new String(JFrogCryptoHelper.decryptSymmetric(Base64.getDecoder().decode(content), secretKey),StandardCharsets.UTF_8);
    }

    public String encryptStringWithPbeKey(String content) {
        if (secretKey == null) {
            return content;
        }
        // The inverse of decryption: UTF-8 bytes are encrypted with the PBE key and Base64-encoded
        // so the result is plain text.
        return Base64.getEncoder().encodeToString(JFrogCryptoHelper.encryptSymmetric(content.getBytes(StandardCharsets.UTF_8), secretKey));
    }
}
