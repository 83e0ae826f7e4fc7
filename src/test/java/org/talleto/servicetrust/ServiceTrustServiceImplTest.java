/*
 * Exercises service trust pairing inside one started program that plays both sides, with a
 * localhost HTTP server as the remote's exchange endpoint. Pairing tokens come either from the
 * service itself or, posing as another instance, straight from the access service under a foreign
 * service id. The handler signs in with the request's bearer token, calls exchangePairingToken and
 * keeps the answer in lastRemoteAnswer, which the tests read afterwards to get master tokens.
 * Several calls end in MissingRestAddonException because storing tokens needs an addon that is
 * absent here; the tests then check the side effects that happened before that error, such as
 * consumed or revoked tokens.
 */
package org.talleto.servicetrust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jfrog.access.common.ServiceId;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.token.JwtAccessTokenImpl;
import org.jfrog.common.JsonUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.security.SecurityService;
import org.talleto.exception.http.BadRequestException;
import org.talleto.rest.exception.MissingRestAddonException;
import org.talleto.security.access.AccessService;
import org.talleto.servicetrust.federation.FederatedRepositoryTokenSpecService;
import org.talleto.test.TestProgram;
import org.talleto.util.UnsupportedByLicenseException;

/**
 * The remote instance of a pairing is a small HTTP server that hands the exchange request, with the
 * caller's bearer token signed in, to the started program's exchange method.
 */
class ServiceTrustServiceImplTest {
    /**
     * Use case pattern for federated repositories; the wildcard is written into token scopes and
     * is replaced by a repository key in scoped tokens.
     */
    static final String FEDERATION = "federated-repo/*";
    @TempDir
    static File homeDir;
    static TestProgram program;
    static ServiceTrustService trust;
    static AccessService access;
    static SecurityService security;
    static HttpServer remote;
    static String exchangeUrl;
    /**
     * Written by the handler on the server thread and read by the test thread after the client
     * call returns, hence volatile; a failed exchange leaves the previous answer in place.
     */
    static volatile ExchangeTokenResponse lastRemoteAnswer;

    @BeforeAll
    static void start() throws Exception {
        program = TestProgram.start(homeDir);
        trust = program.bean(ServiceTrustService.class);
        access = program.bean(AccessService.class);
        security = program.bean(SecurityService.class);
        remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only this path is served; other paths get the server's own 404.
        remote.createContext("/access/api/v1/service_trust/exchange", ServiceTrustServiceImplTest::exchange);
        remote.start();
        exchangeUrl = "http://localhost:" + remote.getAddress().getPort() + "/access/api/v1/service_trust/exchange";
    }

    @AfterAll
    static void stop() {
        remote.stop(0);
        program.close();
    }

    @AfterEach
    void signOut() {
        // Some tests sign in directly on the test thread; clearing the thread-local context keeps
        // that sign-in from reaching the next test.
        SecurityContextHolder.clearContext();
    }

    static void exchange(HttpExchange http) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            // Strips the Bearer prefix by its length; a missing header gives a
            // NullPointerException, which the RuntimeException branch turns into a 400.
            String bearer = http.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length());
            // The token is authenticated as the password with an empty user name, so the exchange
            // runs as whatever the token represents.
            SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                    .authenticate(new UsernamePasswordAuthenticationToken("", bearer)));
            ExchangeTokenRequest request = JsonUtils.getInstance().readValue(
                    new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), ExchangeTokenRequest.class);
            // Stored before the reply is written, so it is set by the time the client call
            // returns.
            lastRemoteAnswer = trust.exchangePairingToken(request);
            body = JsonUtils.getInstance().valueToString(lastRemoteAnswer);
        } catch (AuthenticationException e) {
            status = 401;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            body = e.getMessage();
        } finally {
            // The handler runs on a server thread, so clearing here keeps one request's sign-in
            // from carrying over to the next request on that thread.
            SecurityContextHolder.clearContext();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        http.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    static <T> T asAdmin(Callable<T> work) throws Exception {
        // Runs work as the system user, for the calls that need admin rights.
        return security.callAsSystem(work);
    }

    static boolean valid(String token) {
        // Used after exchanges, refreshes and revocations to see whether a token still verifies.
        return access.verifyAndGetResult(token).isSuccessful();
    }

    /**
     * A pairing token as another instance (its own service id) issues it.
     */
    static String remotePairingToken() throws Exception {
        // A service id other than this instance's, so the token looks as if another instance
        // issued it.
        ServiceId remoteId = new ServiceId("jfrt", "remote-instance");
        // The scope follows the pairing pattern for FEDERATION, and the exchange URL points at the
        // local server, so a pairing sends its exchange there.
        var spec = FederatedRepositoryTokenSpecService.FEDERATED_REPO_TOKEN_SPEC_SERVICE.createPairingTokenSpec(
                new ServiceTrustTokenData(remoteId, remoteId.getFormattedName(), "internal:service-trust/pairing/" + FEDERATION + ":x"),
                ServiceTrust.ONE_WAY, new ServiceTrustUrls("http://remote", "http://remote/pairing", exchangeUrl));
        return asAdmin(() -> access.createToken(spec).getTokenValue());
    }

    @Test
    void pairingTokenIsShortLivedAndRefusedForPairingWithItself() throws Exception {
        // Issued by this instance for itself, with exchangeUrl as the exchange endpoint.
        String token = asAdmin(() -> trust.getPairingToken(new ServiceTrustUseCaseData(FEDERATION, ServiceTrust.ONE_WAY,
                ServiceTrustUseCase.FEDERATED_REPO), new ServiceTrustUrls("http://me", "http://me/pairing", exchangeUrl)));
        JwtAccessToken jwt = JwtAccessTokenImpl.parseTokenValue(token);
        // Scope is the pairing prefix, the use case pattern and a :x suffix; the audience is this
        // instance's own service id.
        assertEquals(List.of("internal:service-trust/pairing/federated-repo/*:x"), jwt.getScope());
        assertEquals(List.of(access.getArtifactoryServiceId().getFormattedName()), jwt.getAudience());
        // Expiry about five minutes out: 300000 ms from now, within a 30000 ms margin for run
        // time.
        assertTrue(Math.abs(jwt.getExpirationTime() - System.currentTimeMillis() - 300_000) < 30_000);
        assertEquals(exchangeUrl, JsonUtils.getInstance().readValue(jwt.getExtension(), TokenExtension.class).getExchangeUrl());
        // Pairing with a token this instance issued for itself is refused as a bad request.
        assertThrows(BadRequestException.class, () -> asAdmin(() -> {
            trust.pairToken(ServiceTrustUseCase.FEDERATED_REPO, token);
            return null;
        }));
        // cold storage pairs only with a cold instance, which this one is not
        assertThrows(IllegalStateException.class, () -> asAdmin(() -> trust.getPairingToken(new ServiceTrustUseCaseData(
                "artifactory-cold", ServiceTrust.ONE_WAY, ServiceTrustUseCase.ARTIFACTORY_COLD), new ServiceTrustUrls("a", "b", "c"))));
    }

    @Test
    void pairingExchangesAtTheRemoteAndTheMasterTokenServesExchangeAndRefresh() throws Exception {
        String pairing = remotePairingToken();
        // the remote swaps the pairing token for a master token; storing it needs the federation addon
        assertThrows(MissingRestAddonException.class, () -> asAdmin(() -> {
            trust.pairToken(ServiceTrustUseCase.FEDERATED_REPO, pairing);
            return null;
        }));
        // The exchange consumes the pairing token, so it no longer verifies.
        assertFalse(valid(pairing));
        String master = lastRemoteAnswer.getAccessToken();
        assertTrue(valid(master));
        // The master scope keeps the wildcard pattern, so it covers every repository of the use
        // case.
        assertTrue(lastRemoteAnswer.getScope().contains("internal:federated-repo/*"));
        // More than 364 days in seconds: 364 * 24 * 3600 = 31449600.
        assertTrue(lastRemoteAnswer.getExpiresIn() > 364L * 24 * 3600);

        // The remote swaps the master for a token limited to one repository: the pattern with
        // libs-local in place of the wildcard, valid 3600 seconds; the master stays valid.
        ExchangeTokenResponse scoped = trust.exchangeMasterToken(ServiceTrustUseCase.FEDERATED_REPO, exchangeUrl, master, "libs-local");
        assertEquals("internal:federated-repo/libs-local:x", scoped.getScope());
        assertEquals(3600L, scoped.getExpiresIn());
        assertTrue(valid(scoped.getAccessToken()));
        assertTrue(valid(master));

        // a refresh gets a new master token and revokes the old one; storing it needs the addon
        assertThrows(MissingRestAddonException.class,
                () -> trust.refreshMasterToken(ServiceTrustUseCase.FEDERATED_REPO, exchangeUrl, master));
        assertFalse(valid(master));
        // lastRemoteAnswer now holds the refreshed master, which verifies.
        assertTrue(valid(lastRemoteAnswer.getAccessToken()));
        // a revoked master is refused by the remote
        assertThrows(ServiceTrustException.class,
                () -> trust.exchangeMasterToken(ServiceTrustUseCase.FEDERATED_REPO, exchangeUrl, master, "libs-local"));
    }

    @Test
    void exchangeRefusesExpiredForeignAndMismatchedPairings() throws Exception {
        String pairing = remotePairingToken();
        // Signs in on the test thread with the pairing token, so the exchanges below run as it;
        // the @AfterEach hook clears this.
        SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken("", pairing)));
        // a pairing token is exchanged only for its own use case
        assertThrows(ServiceTrustException.class,
                () -> trust.exchangePairingToken(new ExchangeTokenRequest("s", "federated-repo/libs:x")));
        // A refused exchange leaves the pairing token valid.
        assertTrue(valid(pairing));
        // A scope that names no use case is refused too.
        assertThrows(ServiceTrustException.class, () -> trust.exchangePairingToken(new ExchangeTokenRequest("s", "nothing")));
        // the remote's refusal (no valid token) ends the exchange
        String revoked = remotePairingToken();
        // Revoked before use, so the remote's sign-in fails and the handler answers with an error
        // status.
        access.revokeToken(revoked);
        assertThrows(ServiceTrustException.class,
                () -> trust.exchangeMasterToken(ServiceTrustUseCase.FEDERATED_REPO, exchangeUrl, revoked, "x"));
    }

    @Test
    void revokeUnpairAndListFollowTheUseCase() throws Exception {
        String pairing = remotePairingToken();
        assertThrows(MissingRestAddonException.class, () -> asAdmin(() -> {
            trust.pairToken(ServiceTrustUseCase.FEDERATED_REPO, pairing);
            return null;
        }));
        // The master token that pairing left in lastRemoteAnswer still yields a scoped token
        // although storing it failed.
        String scoped = trust.exchangeMasterToken(ServiceTrustUseCase.FEDERATED_REPO, exchangeUrl,
                lastRemoteAnswer.getAccessToken(), "libs-local").getAccessToken();
        // Signs in with the scoped token; revokeToken acts on it, returning false for a use case
        // it does not belong to and true, with revocation, for its own.
        SecurityContextHolder.getContext().setAuthentication(program.bean(AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken("", scoped)));
        assertFalse(trust.revokeToken("artifactory-cold"));
        assertTrue(valid(scoped));
        assertTrue(trust.revokeToken("federated-repo/libs-local"));
        assertFalse(valid(scoped));
        SecurityContextHolder.clearContext();

        // The cold storage list is empty, the federation list needs the addon, and distribution is
        // refused with ServiceTrustException.
        assertEquals(List.of(), List.copyOf(trust.getPairingTokenList("artifactory-cold", "http://remote")));
        assertThrows(MissingRestAddonException.class, () -> trust.getPairingTokenList(FEDERATION, "http://remote"));
        assertThrows(ServiceTrustException.class, () -> trust.getPairingTokenList("distribution", "http://remote"));
        // An unknown use case name is refused rather than returning null.
        assertThrows(ServiceTrustException.class, () -> trust.findUseCase("unknown"));
        // nothing is paired for cold storage; the federation's stored tokens need its addon
        assertThrows(ServiceTrustException.class,
                () -> trust.unpairToken(ServiceTrustUseCase.ARTIFACTORY_COLD, "artifactory-cold", "http://remote", false));
        assertThrows(MissingRestAddonException.class,
                () -> trust.unpairToken(ServiceTrustUseCase.FEDERATED_REPO, FEDERATION, "http://remote", true));
    }
}
