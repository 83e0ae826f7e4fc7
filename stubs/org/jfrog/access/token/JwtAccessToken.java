// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.token;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The claims of an access token (a JWT) and its value.
 */
public interface JwtAccessToken {

    /**
     * What one scope token may hold: printable characters other than the backslash, spaces and
     * letters of any language.
     */
    Pattern SCOPE_TOKEN_PATTERN = Pattern.compile("(?U)[!-\\[\\]-~ \\p{L}]+");

    String getTokenValue();

    String getTokenId();

    String getSubject();

    String getIssuer();

    List<String> getAudience();

    List<String> getScope();

    /**
     * @return the expiry in epoch milliseconds, null if the token never expires
     */
    Long getExpirationTime();

    /**
     * @return the free JSON extension the token was created with, null if none
     */
    String getExtension();

    default boolean hasScopeMatching(Predicate<String> predicate) {
        return getScope().stream().anyMatch(predicate);
    }
}
