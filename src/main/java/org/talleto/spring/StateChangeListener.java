package org.talleto.spring;

import org.talleto.state.ArtifactoryServerState;

/**
 * Told of each change of this server's state.
 */
public interface StateChangeListener {

    void onStateChange(ArtifactoryServerState state);
}
