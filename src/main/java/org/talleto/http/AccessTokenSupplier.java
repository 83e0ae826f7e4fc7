package org.talleto.http;

import java.util.List;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.access.client.token.TokenResponse;

/**
 * Supplies an access token for calls to another service of the platform, for one audience and
 * scope. The token is created on first use and created anew when three quarters of its life time
 * have passed.
 */
@Slf4j
public class AccessTokenSupplier implements Supplier<String> {

    private final Supplier<AccessClient> accessClientSupplier;
    private final long expiresIn;
    private final String audience;
    private final String scope;
    private String token;
    private long renewAtMillis;

    /**
     * @param expiresIn the token life time, passed to the token request as given
     */
    public AccessTokenSupplier(Supplier<AccessClient> accessClientSupplier, long expiresIn, String audience,
            String scope) {
        this.accessClientSupplier = accessClientSupplier;
        this.expiresIn = expiresIn;
        this.audience = audience;
        this.scope = scope;
    }

    @Override
    public synchronized String get() {
        long now = System.currentTimeMillis();
        if (token == null || now >= renewAtMillis) {
            TokenRequest request = TokenRequest.builder()
                    .scopes(List.of(scope))
                    .audience(List.of(audience))
                    .expiresIn(expiresIn)
                    .refreshable(false)
                    .build();
            TokenResponse response = accessClientSupplier.get().token().create(request);
            token = response.getTokenValue();
            long lifeSeconds = response.getExpiresIn() != null ? response.getExpiresIn() : expiresIn;
            renewAtMillis = now + Math.max(1000L, lifeSeconds * 750L);
            log.debug("Created an access token for audience {}", audience);
        }
        return token;
    }
}
