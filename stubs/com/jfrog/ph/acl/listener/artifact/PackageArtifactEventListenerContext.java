// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.artifact;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries extra information a listener attaches to an event, keyed by name.
 */
public class PackageArtifactEventListenerContext {
    private Map<String, Object> eventExtraInfo = new HashMap<>();

    public Map<String, Object> getEventExtraInfo() {
        return eventExtraInfo;
    }

    public void setEventExtraInfo(Map<String, Object> eventExtraInfo) {
        this.eventExtraInfo = eventExtraInfo;
    }
}
