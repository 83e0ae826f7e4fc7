// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.token;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An access token read from its JWT value. The claims are the registered ones (sub, iss, aud, exp,
 * jti) plus "scp" (the scopes: a list, or one space-separated string) and "ext" (the
 * extension JSON). Reading does not check the signature; the sign-in server does that.
 */
@Getter
@EqualsAndHashCode(of = "tokenValue")
@ToString(exclude = "tokenValue")
public final class JwtAccessTokenImpl implements JwtAccessToken {

    static final String SCOPE_CLAIM = "scp";
    static final String EXTENSION_CLAIM = "ext";

    private final String tokenValue;
    private final String tokenId;
    private final String subject;
    private final String issuer;
    private final List<String> audience;
    private final List<String> scope;
    private final Long expirationTime;
    private final String extension;

    private JwtAccessTokenImpl(String tokenValue, JWTClaimsSet claims) throws ParseException {
        this.tokenValue = tokenValue;
        this.tokenId = claims.getJWTID();
        this.subject = claims.getSubject();
        this.issuer = claims.getIssuer();
        this.audience = claims.getAudience() == null ? List.of() : List.copyOf(claims.getAudience());
        this.scope = readScope(claims);
        this.expirationTime = toMillis(claims.getExpirationTime());
        this.extension = claims.getStringClaim(EXTENSION_CLAIM);
    }

    /**
     * Reads a JWT token value.
     *
     * @throws IllegalArgumentException if the value is not a JWT
     */
    public static JwtAccessToken parseTokenValue(String tokenValue) {
        if (tokenValue == null) {
            throw new IllegalArgumentException("Token value is required");
        }
        try {
            return new JwtAccessTokenImpl(tokenValue, JWTParser.parse(tokenValue).getJWTClaimsSet());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a valid access token: " + e.getMessage(), e);
        }
    }

    private static List<String> readScope(JWTClaimsSet claims) throws ParseException {
        Object value = claims.getClaim(SCOPE_CLAIM);
        if (value == null) {
            return List.of();
        }
        if (value instanceof String scopes) {
            return Arrays.stream(scopes.trim().split(" +")).filter(s -> !s.isEmpty()).toList();
        }
        return List.copyOf(claims.getStringListClaim(SCOPE_CLAIM));
    }

    private static Long toMillis(Date date) {
        return date == null ? null : date.getTime();
    }
}
