// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.platformconfig;

/**
 * A platform-wide configuration object kept by the sign-in server under a key.
 */
public interface ConfigurationModel {
}
