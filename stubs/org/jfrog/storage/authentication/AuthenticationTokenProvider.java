// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.authentication;

/**
 * Supplies the tokens a binary provider uses to authenticate to a remote store.
 */
public interface AuthenticationTokenProvider {

    /**
     * A token for the remote store at the URL, for the given key.
     */
    String getToken(String remoteUrl, String key);

    /**
     * Drops the tokens kept for the remote store at the URL.
     */
    void invalidateTokens(String remoteUrl);
}
