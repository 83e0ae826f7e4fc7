/*
 * Mutable status record for one federated peer, identified by its URL, with Lombok-generated
 * accessors, equality and toString; instances sort by URL.
 */
package org.talleto.federation;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class JpdFederationStatus implements Comparable<JpdFederationStatus>{
    private String url;
    private Long binariesToFetch;
    private Long binariesFetchFailures;
    private List<MirrorLagInfo> mostLaggingMirrors;
    private SyncStatus syncStatus;
    private List<String> errorMessages;
    private Long mirrorLagThresholdInMS;

    public JpdFederationStatus(String url) {
        this.url = url;
    }

    /**
     * Creates the list on first use, so errorMessages stays null until a message is added.
     */
    public void addErrorMessage(String errorMessage) {
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        errorMessages.add(errorMessage);
    }

    @Override
    public int compareTo(@Nonnull JpdFederationStatus other) {
        // Null URLs sort first: a null URL against "a" gives -1, and two null URLs give 0.
        if(this.url == null){
            return other.url == null ? 0 : -1;
        }
        if(other.url == null){
            return 1;
        }
        return this.url.compareTo(other.url);
    }
}
