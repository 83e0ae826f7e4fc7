// Stand-in for the outside build-info library: the members this program calls.
package org.jfrog.build.api.release;

/**
 * A status change recorded when a build run is promoted: the status (e.g. "Released"), the target
 * repository, who promoted it and when (written as the build's start time is).
 */
public class PromotionStatus {
    private String status;
    private String repository;
    private String user;
    private String timestamp;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
