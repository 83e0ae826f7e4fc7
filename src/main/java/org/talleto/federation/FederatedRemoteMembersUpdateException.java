/*
 * Unchecked exception that carries a list of failure strings alongside its message, readable and
 * replaceable through getUrls and setUrls.
 */
package org.talleto.federation;

import java.util.List;

public class FederatedRemoteMembersUpdateException extends RuntimeException {
    private List<String> failures;

    public FederatedRemoteMembersUpdateException(List<String> failures, String message) {
        super(message);
        this.failures = failures;
    }

    /**
     * Returns the failures list from the constructor or the last setUrls call, which may be null.
     */
    public List<String> getUrls() {
        return failures;
    }

    public void setUrls(List<String> failures) {
        this.failures = failures;
    }
}
