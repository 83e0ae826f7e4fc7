package org.talleto.federation.exceptions;

import java.util.List;

/**
 * Represents an exception that occurs when updating federated remote repository members fails.
 */
public class FederatedRemoteMembersUpdateException extends RuntimeException {

    private List<String> failures;

    public FederatedRemoteMembersUpdateException(List<String> failures, String message) {
        super(message);
        this.failures = failures;
    }

    /**
     * Returns the failures list under the name urls; the list is held as given, not copied.
     */
    public List<String> getUrls() {
        return failures;
    }

    public void setUrls(List<String> failures) {
        this.failures = failures;
    }
}
