// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

/**
 * Where a heavy query result is cached (entry key and cache type) and the tuning of that cache entry.
 */
public class PackageHeavyQueryCacheConfig {
    private String entryKey;
    private String hqcType;
    private int minCallableDurationMillis;
    private int expiryLowerBound;
    private int expiryUpperBound;
    private int expiryFactor;
    private int maxBlobSizeKb;
    private int threadLockPeriod;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getHqcType() {
        return hqcType;
    }

    public void setHqcType(String hqcType) {
        this.hqcType = hqcType;
    }

    public int getMinCallableDurationMillis() {
        return minCallableDurationMillis;
    }

    public void setMinCallableDurationMillis(int minCallableDurationMillis) {
        this.minCallableDurationMillis = minCallableDurationMillis;
    }

    public int getExpiryLowerBound() {
        return expiryLowerBound;
    }

    public void setExpiryLowerBound(int expiryLowerBound) {
        this.expiryLowerBound = expiryLowerBound;
    }

    public int getExpiryUpperBound() {
        return expiryUpperBound;
    }

    public void setExpiryUpperBound(int expiryUpperBound) {
        this.expiryUpperBound = expiryUpperBound;
    }

    public int getExpiryFactor() {
        return expiryFactor;
    }

    public void setExpiryFactor(int expiryFactor) {
        this.expiryFactor = expiryFactor;
    }

    public int getMaxBlobSizeKb() {
        return maxBlobSizeKb;
    }

    public void setMaxBlobSizeKb(int maxBlobSizeKb) {
        this.maxBlobSizeKb = maxBlobSizeKb;
    }

    public int getThreadLockPeriod() {
        return threadLockPeriod;
    }

    public void setThreadLockPeriod(int threadLockPeriod) {
        this.threadLockPeriod = threadLockPeriod;
    }
}
