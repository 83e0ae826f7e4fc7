// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.model.diff;

/**
 * A build property of a build diff: its value in the first build and in the second (diffValue), and its status.
 */
public class BuildsDiffPropertyModel {
    private String key;
    private String value;
    private String diffValue;
    private BuildsDiffStatus status;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(String diffValue) {
        this.diffValue = diffValue;
    }

    public BuildsDiffStatus getStatus() {
        return status;
    }

    public void setStatus(BuildsDiffStatus status) {
        this.status = status;
    }
}
