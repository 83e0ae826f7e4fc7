/*
 * Implements FederatedReplaceURLService as a Spring bean that rejects URL replacement:
 * replaceUrlAndQueues throws UnsupportedOperationException for any pair of URLs, manual trigger or
 * not.
 */
package org.talleto.federation;

import jakarta.annotation.Nonnull;

import org.springframework.stereotype.Service;

@Service
public class DefaultFederatedReplaceURLServiceImpl implements FederatedReplaceURLService{

    @Override
    public void replaceUrlAndQueues(String oldBaseUrl, String newBaseUrl, boolean isManualTrigger) {
        throw new UnsupportedOperationException(getUnsupportedMessage());
    }

    @Nonnull
    private String getUnsupportedMessage() {
        return "Unsupported operation: federated";
    }
}
