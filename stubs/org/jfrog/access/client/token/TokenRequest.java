// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.token;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * What a new token is made of: subject, scopes, audience, life time in seconds (null or 0 for
 * none), whether it may be refreshed, an extension (free JSON) and a description.
 */
@Getter
@Builder
@ToString
public class TokenRequest {
    private final String subject;
    private final List<String> scopes;
    private final List<String> audience;
    private final Long expiresIn;
    private final boolean refreshable;
    private final String extension;
    private final String description;
}
