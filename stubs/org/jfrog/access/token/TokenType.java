// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.token;

import java.util.Arrays;

import lombok.experimental.UtilityClass;

/**
 * Classification of token subjects and scopes.
 */
@UtilityClass
public class TokenType {

    /**
     * A service admin token has a service subject ("type@instance", no "/users/" part) and an admin
     * scope on that service ("type@instance:admin") or the applied-permissions admin scope.
     *
     * @param scope the token's scopes, space separated
     */
    public static boolean isServiceAdminToken(String subject, String scope) {
        if (subject == null || scope == null || !subject.contains("@") || subject.contains("/")) {
            return false;
        }
        return Arrays.stream(scope.split(" +"))
                .anyMatch(s -> s.equals(subject + ":admin") || s.equals("applied-permissions/admin"));
    }
}
