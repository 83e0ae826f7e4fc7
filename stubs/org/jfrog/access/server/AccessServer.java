// Stand-in for the sign-in server that the access client talks to: a plain in-process server behind
// the client interfaces (users and groups, permissions, tokens, projects, settings), in memory but
// for its token signing key, which is kept in a file.
package org.jfrog.access.server;

import com.nimbusds.jwt.JWTClaimsSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.AccessClientHttpException;
import org.jfrog.access.client.auth.AccessPrincipal;
import org.jfrog.access.client.auth.AccessPrincipalImpl;
import org.jfrog.access.client.auth.AuthClient;
import org.jfrog.access.client.auth.GrpcAuthClient;
import org.jfrog.access.client.auth.LoginResult;
import org.jfrog.access.client.auth.ServicePrincipal;
import org.jfrog.access.client.auth.UserPrincipal;
import org.jfrog.access.client.group.GroupsClient;
import org.jfrog.access.client.model.ErrorsModel;
import org.jfrog.access.client.model.MessageModel;
import org.jfrog.access.client.permission.GrpcPermissionsClient;
import org.jfrog.access.client.permission.PermissionsClient;
import org.jfrog.access.client.platformconfig.ConfigurationModel;
import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jfrog.access.client.project.GrpcProjectClient;
import org.jfrog.access.client.token.TokenClient;
import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.access.client.token.TokenResponse;
import org.jfrog.access.client.user.UsersClient;
import org.jfrog.access.common.Action;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.common.token.TokenVerifyResult;
import org.jfrog.access.model.Realm;
import org.jfrog.access.rest.group.GroupUsers;
import org.jfrog.access.rest.permission.Permission;
import org.jfrog.access.rest.permission.Permissions;
import org.jfrog.access.rest.user.MfaStatus;
import org.jfrog.access.rest.user.User;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.router.registration.RouterRegistrationData;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.token.JwtAccessTokenImpl;
import org.jfrog.access.user.UsersUtil.BuiltInUserProperty;
import org.jfrog.access.util.TokenScopeUtils;
import org.springframework.util.AntPathMatcher;

/**
 * The sign-in server of one service. Users have salted PBKDF2 password hashes, built-in properties
 * (admin...), groups (a group exists while a user is in it) and custom data; the custom data entry
 * "apiKey" is the user's API key. Permissions grant actions on targets (repository keys, "ANY",
 * "ANY LOCAL", "ANY REMOTE", with include and exclude path patterns) to users and groups. Tokens
 * are JWTs signed with the server's key ({@code access/signing.jwk} of the folder given), with
 * subject "service/users/name" for users; they can be revoked. The configuration is a tree of
 * values: {@code security.authentication.basicAuthEnabled} (default true),
 * {@code security.authentication.anonAccessEnabled} (default false),
 * {@code security.userLockPolicy.loginAttempts} (0: never lock),
 * {@code security.passwordSettings.encryptionPolicy} (default SUPPORTED).
 */
public class AccessServer implements AccessClient, TokenClient, PermissionsClient, GrpcPermissionsClient, AuthClient,
        UsersClient, GroupsClient, GrpcAuthClient, GrpcPlatformConfigClient {

    public static final String ANONYMOUS = "anonymous";
    public static final String API_KEY = "apiKey";
    public static final String ADMIN_SCOPE = "applied-permissions/admin";
    public static final String USER_SCOPE = "applied-permissions/user";
    private static final String USERS_PART = "/users/";
    private static final int HASH_ITERATIONS = 20_000;
    private static final long UI_SESSION_SECONDS = 3600;

    private final ServiceId serviceId;
    private final String issuer;
    private final AccessTokenSigner signer;
    private final LocalProjects projects = new LocalProjects();
    private final SecureRandom random = new SecureRandom();
    private final AntPathMatcher pathMatcher = new AntPathMatcher();
    private final Map<String, StoredUser> users = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    /** Token id to whether it is revoked. */
    private final Map<String, Boolean> tokenIds = new ConcurrentHashMap<>();
    private final Map<String, Object> configuration = new ConcurrentHashMap<>();
    private final Map<Class<?>, Map<String, Object>> settings = new ConcurrentHashMap<>();
    private final Map<String, ConfigurationModel> platformConfigs = new ConcurrentHashMap<>();
    private volatile RouterRegistrationData routerRegistration;

    /**
     * @param securityDir the folder that keeps the signing key
     * @param serviceId   the service whose users sign in here
     */
    public AccessServer(File securityDir, ServiceId serviceId) {
        this.serviceId = serviceId;
        this.issuer = "jfac@" + serviceId.getFormattedName().substring(serviceId.getFormattedName().indexOf('@') + 1);
        this.signer = AccessTokenSigner.loadOrCreate(new File(securityDir, "access/signing.jwk"));
        updateConfiguration(Map.of("security", Map.of(
                "authentication", Map.of("basicAuthEnabled", true, "anonAccessEnabled", false),
                "userLockPolicy", Map.of("loginAttempts", 0),
                "passwordSettings", Map.of("encryptionPolicy", "SUPPORTED"))));
        createUser(UserWithGroups.builder().username(ANONYMOUS).build(), null, Set.of());
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    // ---- client -------------------------------------------------------------------------------

    @Override
    public GrpcProjectClient cachedGrpcProject() {
        return projects;
    }

    /**
     * @return the projects with the server's own maintenance members
     */
    public LocalProjects projects() {
        return projects;
    }

    @Override
    public TokenClient token() {
        return this;
    }

    @Override
    public PermissionsClient permissions() {
        return this;
    }

    @Override
    public GrpcPermissionsClient grpcPermissions() {
        return this;
    }

    @Override
    public AuthClient cachedAuth() {
        return this;
    }

    @Override
    public UsersClient cachedUsers() {
        return this;
    }

    @Override
    public GroupsClient groups() {
        return this;
    }

    @Override
    public Optional<String> getTenantID() {
        return Optional.empty();
    }

    /**
     * Registers the service's node with the router, as the client does at start: its endpoints,
     * the paths routed to them and its health check. The router is no part of this program, so
     * the registration is kept here; a later one replaces it.
     */
    public void registerWithRouter(RouterRegistrationData registration) {
        routerRegistration = registration;
    }

    /**
     * @return the service's current router registration, empty before it registered
     */
    public Optional<RouterRegistrationData> routerRegistration() {
        return Optional.ofNullable(routerRegistration);
    }

    // ---- configuration and settings -----------------------------------------------------------

    /**
     * Merges the values into the configuration tree (nested maps are merged, other values replace).
     */
    public synchronized void updateConfiguration(Map<String, ?> values) {
        merge(configuration, values);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> map) {
                Object existing = target.get(key);
                Map<String, Object> section = existing instanceof Map<?, ?> ? (Map<String, Object>) existing
                        : new ConcurrentHashMap<>();
                merge(section, (Map<String, ?>) map);
                target.put(key, section);
            } else if (value != null) {
                target.put(key, value);
            }
        });
    }

    /**
     * @param path dotted path, e.g. "security.authentication.basicAuthEnabled"
     * @return the value there, null if none
     */
    public Object configurationValue(String path) {
        Object current = configuration;
        for (String part : path.split("\\.")) {
            current = current instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return current;
    }

    private boolean configurationFlag(String path) {
        return Boolean.parseBoolean(String.valueOf(configurationValue(path)));
    }

    /**
     * @return the settings of a kind (LDAP, SAML...) in the order they were first stored
     */
    public <T> List<T> settings(Class<T> kind) {
        Map<String, Object> ofKind = settings.getOrDefault(kind, Map.of());
        synchronized (ofKind) {
            return ofKind.values().stream().map(kind::cast).toList();
        }
    }

    public <T> void upsertSetting(Class<T> kind, String name, T setting) {
        settings.computeIfAbsent(kind, k -> Collections.synchronizedMap(new LinkedHashMap<>()))
                .put(name, setting);
    }

    public boolean removeSetting(Class<?> kind, String name) {
        return settings.getOrDefault(kind, Map.of()).remove(name) != null;
    }

    @Override
    public <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> type) {
        return Optional.ofNullable(platformConfigs.get(key)).filter(type::isInstance).map(type::cast);
    }

    @Override
    public synchronized <T extends ConfigurationModel> void updateConfig(String key, UnaryOperator<T> updater,
            Class<T> type, boolean failIfMissing) {
        ConfigurationModel existing = platformConfigs.get(key);
        if (existing == null && failIfMissing) {
            throw error(404, "NOT_FOUND", "No configuration under " + key);
        }
        T updated = updater.apply(type.isInstance(existing) ? type.cast(existing) : null);
        if (updated == null) {
            platformConfigs.remove(key);
        } else {
            platformConfigs.put(key, updated);
        }
    }

    // ---- users and groups ---------------------------------------------------------------------

    @Override
    public synchronized void createUser(UserWithGroups user, String password, Set<BuiltInUserProperty> properties) {
        StoredUser stored = new StoredUser(user.getUsername());
        stored.email = user.getEmail();
        stored.realm = user.getRealm() == null ? Realm.INTERNAL : user.getRealm();
        stored.status = user.getStatus() == null ? UserStatus.ENABLED : user.getStatus();
        stored.passwordExpired = user.isPasswordExpired();
        stored.groups.addAll(user.getGroups());
        stored.customData.putAll(user.getCustomData());
        stored.properties.addAll(properties);
        if (password != null) {
            stored.salt = new byte[16];
            random.nextBytes(stored.salt);
            stored.hash = hash(password, stored.salt);
        }
        users.put(key(user.getUsername()), stored);
    }

    @Override
    public Optional<User> findUserByUsername(String username) {
        return findUserByUsername(username, false);
    }

    @Override
    public Optional<User> findUserByUsername(String username, boolean withGroups) {
        return user(username).map(user -> user.toRest(withGroups));
    }

    @Override
    public Optional<UserPrincipal> findUserPrincipal(String username) {
        return user(username).map(user -> user.principal(Set.of()));
    }

    @Override
    public List<UserPrincipal> findAllUserPrincipals() {
        return users.values().stream().map(user -> user.principal(Set.of())).toList();
    }

    @Override
    public List<User> findUsersByCustomData(String key, String value, boolean exactKeyMatch) {
        return users.values().stream()
                .filter(user -> user.customData.entrySet().stream().anyMatch(entry ->
                        (exactKeyMatch ? entry.getKey().equals(key) : entry.getKey().equalsIgnoreCase(key))
                                && entry.getValue().equals(value)))
                .map(user -> (User) user.toRest(true))
                .toList();
    }

    @Override
    public boolean updateCustomData(String username, String key, String value) {
        StoredUser user = user(username).orElse(null);
        if (user == null) {
            return false;
        }
        if (value == null) {
            return user.customData.remove(key) != null;
        }
        user.customData.put(key, value);
        return true;
    }

    @Override
    public GroupUsers findGroupUsers(String groupName) {
        return new GroupUsers(users.values().stream()
                .filter(user -> user.groups.contains(groupName))
                .map(user -> (User) user.toRest(true))
                .toList());
    }

    private Optional<StoredUser> user(String username) {
        return username == null ? Optional.empty() : Optional.ofNullable(users.get(key(username)));
    }

    private static String key(String username) {
        return username.toLowerCase(Locale.ROOT);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Password hashing is not available", e);
        }
    }

    // ---- logins -------------------------------------------------------------------------------

    @Override
    public LoginResult uiLogin(String username, String password) {
        StoredUser user = passwordLogin(username, password);
        TokenResponse session = create(TokenRequest.builder().subject(subjectOf(user.username))
                .scopes(List.of(USER_SCOPE)).expiresIn(UI_SESSION_SECONDS).build());
        String cookie = "{\"name\":\"ACCESSTOKEN\",\"value\":\"" + session.getTokenValue()
                + "\",\"path\":\"/\",\"httpOnly\":true,\"maxAge\":" + UI_SESSION_SECONDS + "}";
        return new LoginResult(true, user.principal(Set.of()), null, cookie);
    }

    @Override
    public LoginResult authenticate(String username, String password) {
        if (password != null && isJwt(password)) {
            return tokenLogin(password);
        }
        StoredUser user = username == null || username.isBlank() ? users.values().stream()
                .filter(u -> password != null && password.equals(u.customData.get(API_KEY))).findFirst().orElse(null)
                : user(username).orElse(null);
        if (user != null && password != null && !password.isEmpty() && password.equals(user.customData.get(API_KEY))) {
            assertMayLogIn(user);
            return new LoginResult(true, user.principal(Set.of()), null, null);
        }
        return new LoginResult(true, passwordLogin(username, password).principal(Set.of()), null, null);
    }

    @Override
    public LoginResult loginByAuthHeader(String authHeader) {
        if (authHeader != null && authHeader.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return tokenLogin(authHeader.substring(7).trim());
        }
        if (authHeader != null && authHeader.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(authHeader.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0) {
                return authenticate(pair.substring(0, colon), pair.substring(colon + 1));
            }
        }
        throw error(401, "UNAUTHORIZED", "Unsupported authorization header");
    }

    private StoredUser passwordLogin(String username, String password) {
        StoredUser user = user(username).orElseThrow(() -> error(401, "UNAUTHORIZED", "Bad credentials"));
        if (ANONYMOUS.equals(user.username)) {
            if (!configurationFlag("security.authentication.anonAccessEnabled")) {
                throw error(401, "UNAUTHORIZED", "Anonymous access is disabled");
            }
            return user;
        }
        synchronized (user) {
            int allowedAttempts = ((Number) configurationValue("security.userLockPolicy.loginAttempts")).intValue();
            if (user.status == UserStatus.LOCKED
                    || (allowedAttempts > 0 && user.failedLogins >= allowedAttempts)) {
                throw error(429, "TOO_MANY_REQUESTS", "User " + user.username + " is locked");
            }
            boolean matches = user.hash != null && password != null
                    && !user.properties.contains(BuiltInUserProperty.disabled_password)
                    && MessageDigest.isEqual(user.hash, hash(password, user.salt));
            if (!matches) {
                user.failedLogins++;
                throw error(401, "UNAUTHORIZED", "Bad credentials");
            }
            user.failedLogins = 0;
            assertMayLogIn(user);
            if (user.passwordExpired) {
                throw error(401, "PASSWORD_EXPIRED", "Password has expired");
            }
            user.lastLoginTime = System.currentTimeMillis();
        }
        return user;
    }

    private static void assertMayLogIn(StoredUser user) {
        if (user.status == UserStatus.DISABLED) {
            throw error(401, "DISABLED", "User " + user.username + " is disabled");
        }
    }

    private LoginResult tokenLogin(String tokenValue) {
        TokenVerifyResult result = verify(tokenValue);
        if (!result.isSuccessful()) {
            throw error(401, "TOKEN_VERIFICATION_FAILED", result.getReason());
        }
        JwtAccessToken token = result.getAccessToken();
        Set<String> scopes = new LinkedHashSet<>(token.getScope());
        String subject = token.getSubject();
        int users = subject == null ? -1 : subject.indexOf(USERS_PART);
        if (users < 0) {
            return new LoginResult(true, new ServicePrincipal(subject, scopes), null, null);
        }
        String username = subject.substring(users + USERS_PART.length());
        StoredUser user = user(username).orElse(null);
        if (user == null) {
            UserWithGroups transientUser = UserWithGroups.builder().username(username).realm(Realm.INTERNAL)
                    .status(UserStatus.ENABLED).mfaStatus(MfaStatus.NONE).transientUser(true)
                    .groups(new ArrayList<>(TokenScopeUtils.scopeToGroups(scopes))).build();
            return new LoginResult(true, new UserPrincipal(transientUser, Set.of(), scopes), null, null);
        }
        assertMayLogIn(user);
        return new LoginResult(true, user.principal(scopes), null, null);
    }

    private static AccessClientHttpException error(int status, String code, String message) {
        return new AccessClientHttpException(status, message, new ErrorsModel(List.of(new MessageModel(code, message))));
    }

    // ---- tokens -------------------------------------------------------------------------------

    /**
     * @return the subject of tokens for a user of this server's service
     */
    public String subjectOf(String username) {
        return serviceId.getFormattedName() + USERS_PART + username;
    }

    @Override
    public TokenResponse create(TokenRequest request) {
        String id = UUID.randomUUID().toString();
        List<String> scopes = request.getScopes() == null ? List.of() : request.getScopes();
        Long expiresIn = request.getExpiresIn() == null || request.getExpiresIn() <= 0 ? null : request.getExpiresIn();
        Date now = new Date();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().jwtID(id).subject(request.getSubject())
                .issuer(issuer).issueTime(now).claim("scp", String.join(" ", scopes));
        if (request.getAudience() != null && !request.getAudience().isEmpty()) {
            claims.audience(request.getAudience());
        }
        if (expiresIn != null) {
            claims.expirationTime(new Date(now.getTime() + expiresIn * 1000));
        }
        if (request.getExtension() != null) {
            claims.claim("ext", request.getExtension());
        }
        String value = signer.sign(claims.build());
        tokenIds.put(id, false);
        return new TokenResponse(id, value, expiresIn, String.join(" ", scopes));
    }

    @Override
    public JwtAccessToken parse(String tokenValue) {
        return JwtAccessTokenImpl.parseTokenValue(tokenValue);
    }

    /**
     * Checks signature, issuer, expiry and revocation.
     */
    public TokenVerifyResult verify(String tokenValue) {
        String[] reason = {null};
        JWTClaimsSet claims = signer.verify(tokenValue, r -> reason[0] = r);
        if (claims == null) {
            return new TokenVerifyResult(false, reason[0], null);
        }
        if (!issuer.equals(claims.getIssuer())) {
            return new TokenVerifyResult(false, "Token was issued by another server", null);
        }
        if (Boolean.TRUE.equals(tokenIds.get(claims.getJWTID()))) {
            return new TokenVerifyResult(false, "Token is revoked", null);
        }
        return new TokenVerifyResult(true, null, parse(tokenValue));
    }

    public static boolean isJwt(String value) {
        try {
            JwtAccessTokenImpl.parseTokenValue(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void revoke(String tokenValue) {
        tokenIds.put(parse(tokenValue).getTokenId(), true);
    }

    /**
     * @return false if no token of that id was issued, or it is revoked already
     */
    public boolean revokeById(String tokenId) {
        return tokenId != null && tokenIds.replace(tokenId, false, true);
    }

    // ---- permissions --------------------------------------------------------------------------

    @Override
    public Permissions findPrincipalPermissionsByResourceTypeAndAction(AccessPrincipal principal,
            ResourceType resourceType, Action action, boolean includeInternal) {
        Grantee grantee = grantee(principal);
        return new Permissions(permissions.values().stream()
                .filter(permission -> permission.getResourceType() == resourceType)
                .filter(permission -> includeInternal || !permission.getName().startsWith("INTERNAL_"))
                .filter(permission -> grantee.actionsIn(permission).contains(action))
                .toList());
    }

    @Override
    public Optional<Permission> findByResourceTypeAndDisplayName(ResourceType resourceType, String displayName) {
        return permissions.values().stream()
                .filter(p -> p.getResourceType() == resourceType && displayName.equals(p.getDisplayName()))
                .findFirst();
    }

    @Override
    public void createPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw error(409, "CONFLICT", "Permission " + permission.getName() + " already exists");
        }
    }

    @Override
    public void replacePermission(Permission permission) {
        if (permissions.replace(permission.getName(), permission) == null) {
            throw error(404, "NOT_FOUND", "No permission " + permission.getName());
        }
    }

    @Override
    public void deletePermissionById(String name) {
        if (permissions.remove(name) == null) {
            throw error(404, "NOT_FOUND", "No permission " + name);
        }
    }

    @Override
    public List<Permission> findPermissionsByResourceType(ResourceType resourceType) {
        return permissions.values().stream().filter(p -> p.getResourceType() == resourceType).toList();
    }

    @Override
    public boolean principalCanDo(AccessPrincipal principal, PermissionScope scope, boolean useAdvancedCache) {
        return principalCanDo(principal, scope);
    }

    /**
     * An admin may do anything but internal actions; a token's scopes limit its user to what they
     * name: the admin scope, the user's own rights ("applied-permissions/user"), the rights of
     * groups ("applied-permissions/groups:a,b", "*" for the user's groups) or the scope itself
     * ("*" as target for any). Internal scopes are granted by a token scope only.
     */
    @Override
    public boolean principalCanDo(AccessPrincipal principal, PermissionScope scope) {
        Grantee grantee = grantee(principal);
        if (grantee.scopes.stream().anyMatch(tokenScope -> scopeGrants(tokenScope, scope))) {
            return true;
        }
        if (scope.getResourceType() == PermissionScopeResourceType.INTERNAL) {
            return false;
        }
        if (grantee.admin) {
            return true;
        }
        ResourceType resourceType = switch (scope.getResourceType()) {
            case BUILD -> ResourceType.BUILD;
            case RELEASE_BUNDLE -> ResourceType.RELEASE_BUNDLE;
            default -> ResourceType.REPO;
        };
        Action action = switch (scope.getAction()) {
            case READ -> Action.READ;
            case WRITE -> Action.DEPLOY;
            case ANNOTATE -> Action.ANNOTATE;
            case DELETE -> Action.DELETE;
            case MANAGE -> Action.MANAGE;
            case SCAN -> Action.MANAGE_XRAY_MD;
            case EXECUTE -> Action.DISTRIBUTE;
        };
        return permissions.values().stream()
                .filter(permission -> permission.getResourceType() == resourceType)
                .filter(permission -> grantee.actionsIn(permission).contains(action))
                .anyMatch(permission -> covers(permission, scope));
    }

    private boolean scopeGrants(String tokenScope, PermissionScope wanted) {
        if (tokenScope.equals(ADMIN_SCOPE) || tokenScope.equals(serviceId.getFormattedName() + ":admin")) {
            return wanted.getResourceType() != PermissionScopeResourceType.INTERNAL;
        }
        PermissionScope granted;
        try {
            granted = PermissionScope.parse(tokenScope);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return granted.getResourceType() == wanted.getResourceType() && granted.getAction() == wanted.getAction()
                && ("*".equals(granted.getTarget()) || granted.getTarget().equals(wanted.getTarget()))
                && (granted.getPath() == null || pathMatcher.match(granted.getPath(),
                wanted.getPath() == null ? "" : wanted.getPath()));
    }

    private boolean covers(Permission permission, PermissionScope scope) {
        List<String> repoType = scope.getAttributes().getOrDefault("repoType", List.of());
        String target = scope.getTarget();
        Permission.Target covered = null;
        for (Map.Entry<String, Permission.Target> entry : permission.getTargets().entrySet()) {
            String key = entry.getKey();
            if (key.equals(target) || key.equals(target + "-cache") || key.equals("ANY")
                    || (key.equals("ANY LOCAL") && repoType.contains("local"))
                    || (key.equals("ANY REMOTE") && repoType.contains("remote"))) {
                covered = entry.getValue() == null ? new Permission.Target() : entry.getValue();
                break;
            }
        }
        if (covered == null) {
            return false;
        }
        if (scope.getResourceType() == PermissionScopeResourceType.REPOSITORY) {
            return true;
        }
        String path = scope.getPath() == null ? "" : scope.getPath();
        List<String> includes = covered.getIncludePatterns() == null || covered.getIncludePatterns().isEmpty()
                ? List.of("**") : covered.getIncludePatterns();
        List<String> excludes = covered.getExcludePatterns() == null ? List.of() : covered.getExcludePatterns();
        return includes.stream().anyMatch(pattern -> pathMatches(pattern, path))
                && excludes.stream().noneMatch(pattern -> pathMatches(pattern, path));
    }

    private boolean pathMatches(String pattern, String path) {
        return path.isEmpty() ? pattern.equals("**") || pattern.equals("**/*") : pathMatcher.match(pattern, path);
    }

    /**
     * Who a principal stands for: a user name (null for none), groups, whether admin, token scopes.
     */
    private Grantee grantee(AccessPrincipal principal) {
        if (principal instanceof UserPrincipal userPrincipal) {
            StoredUser stored = user(userPrincipal.getName()).orElse(null);
            Set<String> groups = new HashSet<>(stored != null ? stored.groups : userPrincipal.user().getGroups());
            boolean admin = stored != null && stored.properties.contains(BuiltInUserProperty.artifactory_admin);
            Set<String> scopes = userPrincipal.tokenScopes();
            if (scopes.isEmpty() || scopes.contains(USER_SCOPE)) {
                return new Grantee(userPrincipal.getName(), groups, admin, scopes);
            }
            Set<String> scopeGroups = TokenScopeUtils.scopeToGroups(scopes);
            return new Grantee(null, scopeGroups.contains("*") ? groups : scopeGroups, false, scopes);
        }
        if (principal instanceof ServicePrincipal servicePrincipal) {
            return new Grantee(null, Set.of(), false, servicePrincipal.tokenScopes());
        }
        AccessPrincipalImpl groupsPrincipal = (AccessPrincipalImpl) principal;
        Set<String> groups = new HashSet<>(groupsPrincipal.getGroups());
        StoredUser stored = groupsPrincipal.getUser() == null ? null : user(groupsPrincipal.getName()).orElse(null);
        if (stored != null) {
            groups.addAll(stored.groups);
        }
        return new Grantee(stored == null ? null : stored.username, groups,
                stored != null && stored.properties.contains(BuiltInUserProperty.artifactory_admin), Set.of());
    }

    private record Grantee(String username, Set<String> groups, boolean admin, Set<String> scopes) {
        Set<Action> actionsIn(Permission permission) {
            Set<Action> actions = new HashSet<>();
            if (username != null && permission.getUsers() != null) {
                permission.getUsers().forEach((name, granted) -> {
                    if (name.equalsIgnoreCase(username)) {
                        actions.addAll(granted);
                    }
                });
            }
            if (permission.getGroups() != null) {
                groups.forEach(group -> actions.addAll(permission.getGroups().getOrDefault(group, Set.of())));
            }
            return actions;
        }
    }

    private final class StoredUser {
        final String username;
        String email;
        Realm realm;
        UserStatus status;
        boolean passwordExpired;
        byte[] hash;
        byte[] salt;
        long lastLoginTime;
        int failedLogins;
        final Set<BuiltInUserProperty> properties = ConcurrentHashMap.newKeySet();
        final Set<String> groups = new LinkedHashSet<>();
        final Map<String, String> customData = new ConcurrentHashMap<>();

        StoredUser(String username) {
            this.username = username;
        }

        UserWithGroups toRest(boolean withGroups) {
            return UserWithGroups.builder().username(username).email(email).realm(realm).status(status)
                    .mfaStatus(MfaStatus.NONE).passwordExpired(passwordExpired).lastLoginTime(lastLoginTime)
                    .customData(Map.copyOf(customData)).groups(withGroups ? List.copyOf(groups) : null).build();
        }

        UserPrincipal principal(Collection<String> scopes) {
            return new UserPrincipal(toRest(true), Set.copyOf(properties), Set.copyOf(scopes));
        }
    }
}
