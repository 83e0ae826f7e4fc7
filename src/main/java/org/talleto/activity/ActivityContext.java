package org.talleto.activity;

/**
 * A snapshot of the activity of the current thread: what kind of work it does (group) and for which
 * package type.
 */
public final class ActivityContext {
    private final String group;
    private final String packageType;

    ActivityContext(String group, String packageType) {
        this.group = group;
        this.packageType = packageType;
    }

    /**
     * @return the activity group, for example "download", or {@code defaultValue} when none is set
     */
    public String getGroup(String defaultValue) {
        return group != null ? group : defaultValue;
    }

    /**
     * @return the package type, for example "npm", or {@code defaultValue} when none is set
     */
    public String getPackageType(String defaultValue) {
        return packageType != null ? packageType : defaultValue;
    }
}
