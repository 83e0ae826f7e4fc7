package org.talleto.addon.curation;

import java.util.Optional;

import org.talleto.common.addon.Addon;

/**
 * Curation of remote repositories by the curation service, and the stored pairing with it.
 */
public interface CurationAddon extends Addon {

    /**
     * @return the stored curation settings as JSON, empty when none are stored
     */
    Optional<String> getCurationSettings();

    /**
     * Stores the curation settings, given as JSON.
     */
    void saveSettings(String settingsJson);

    /**
     * @return the curation namespace of this instance
     */
    String getNamespace();

    /**
     * @return a new curation namespace for this instance
     */
    String generateNamespace();

    /**
     * @return the access token of the pairing, empty when not paired
     */
    Optional<String> getPairedToken();

    /**
     * @return the base URL of the paired instance, empty when not paired
     */
    Optional<String> getPairedInstance();

    /**
     * @return true when curation runs as a service of this instance
     */
    boolean isCurationAsService();

    boolean isCurationWithTrustEnabled();
}
