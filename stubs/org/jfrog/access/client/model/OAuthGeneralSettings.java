// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * OAuth settings shared by all providers: whether OAuth sign-in is on and the name of the default
 * provider (used for container and npm logins).
 */
@Value
@Builder(toBuilder = true)
public class OAuthGeneralSettings {
    boolean enable;
    String defaultSetting;
}
