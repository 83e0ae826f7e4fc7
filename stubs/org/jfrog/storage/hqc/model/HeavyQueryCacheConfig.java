// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc.model;

/**
 * Settings of a heavy query cache entry: a result is cached only when computing it took at least
 * {@code minCallableDurationMillis} and its JSON is at most {@code maxBlobSizeKb}; it stays valid for the
 * computing time multiplied by {@code expiryFactor}, kept between {@code expiryLowerBound} and
 * {@code expiryUpperBound} (ms); a caller waits up to {@code threadLockPeriod} seconds for another caller
 * computing the same entry. Values not set (negative) take the defaults.
 */
public class HeavyQueryCacheConfig {

    public static final long DEFAULT_EXPIRY_FACTOR = 10;
    public static final long DEFAULT_MIN_CALLABLE_DURATION_MILLIS = 0;
    public static final long DEFAULT_MAX_BLOB_SIZE_KB = 1024;
    public static final long DEFAULT_THREAD_LOCK_PERIOD_SECS = 60;
    public static final long DEFAULT_EXPIRY_LOWER_BOUND_MILLIS = 60_000;
    public static final long DEFAULT_EXPIRY_UPPER_BOUND_MILLIS = 24 * 60 * 60_000L;

    private final long expiryFactor;
    private final long minCallableDurationMillis;
    private final long maxBlobSizeKb;
    private final long threadLockPeriod;
    private final long expiryLowerBound;
    private final long expiryUpperBound;

    private HeavyQueryCacheConfig(Builder builder) {
        this.expiryFactor = orDefault(builder.expiryFactor, DEFAULT_EXPIRY_FACTOR);
        this.minCallableDurationMillis = orDefault(builder.minCallableDurationMillis, DEFAULT_MIN_CALLABLE_DURATION_MILLIS);
        this.maxBlobSizeKb = orDefault(builder.maxBlobSizeKb, DEFAULT_MAX_BLOB_SIZE_KB);
        this.threadLockPeriod = orDefault(builder.threadLockPeriod, DEFAULT_THREAD_LOCK_PERIOD_SECS);
        this.expiryLowerBound = orDefault(builder.expiryLowerBound, DEFAULT_EXPIRY_LOWER_BOUND_MILLIS);
        this.expiryUpperBound = Math.max(this.expiryLowerBound,
                orDefault(builder.expiryUpperBound, DEFAULT_EXPIRY_UPPER_BOUND_MILLIS));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder starting from this config's values.
     */
    public Builder toBuilder() {
        return new Builder()
                .expiryFactor(expiryFactor)
                .minCallableDurationMillis(minCallableDurationMillis)
                .maxBlobSizeKb(maxBlobSizeKb)
                .threadLockPeriod(threadLockPeriod)
                .expiryLowerBound(expiryLowerBound)
                .expiryUpperBound(expiryUpperBound);
    }

    public long getExpiryFactor() {
        return expiryFactor;
    }

    public long getMinCallableDurationMillis() {
        return minCallableDurationMillis;
    }

    public long getMaxBlobSizeKb() {
        return maxBlobSizeKb;
    }

    public long getThreadLockPeriod() {
        return threadLockPeriod;
    }

    public long getExpiryLowerBound() {
        return expiryLowerBound;
    }

    public long getExpiryUpperBound() {
        return expiryUpperBound;
    }

    /**
     * How long a result that took {@code callableDurationMillis} to compute stays valid.
     */
    public long expiryFor(long callableDurationMillis) {
        long byFactor = Math.max(0, callableDurationMillis) * expiryFactor;
        return Math.min(expiryUpperBound, Math.max(expiryLowerBound, byFactor));
    }

    private static long orDefault(long value, long defaultValue) {
        return value < 0 ? defaultValue : value;
    }

    @Override
    public String toString() {
        return "HeavyQueryCacheConfig{expiryFactor=" + expiryFactor + ", minCallableDurationMillis="
                + minCallableDurationMillis + ", maxBlobSizeKb=" + maxBlobSizeKb + ", threadLockPeriod="
                + threadLockPeriod + ", expiryLowerBound=" + expiryLowerBound + ", expiryUpperBound="
                + expiryUpperBound + "}";
    }

    public static class Builder {
        private long expiryFactor = -1;
        private long minCallableDurationMillis = -1;
        private long maxBlobSizeKb = -1;
        private long threadLockPeriod = -1;
        private long expiryLowerBound = -1;
        private long expiryUpperBound = -1;

        public Builder expiryFactor(long expiryFactor) {
            this.expiryFactor = expiryFactor;
            return this;
        }

        public Builder minCallableDurationMillis(long minCallableDurationMillis) {
            this.minCallableDurationMillis = minCallableDurationMillis;
            return this;
        }

        public Builder maxBlobSizeKb(long maxBlobSizeKb) {
            this.maxBlobSizeKb = maxBlobSizeKb;
            return this;
        }

        public Builder threadLockPeriod(long threadLockPeriod) {
            this.threadLockPeriod = threadLockPeriod;
            return this;
        }

        public Builder expiryLowerBound(long expiryLowerBound) {
            this.expiryLowerBound = expiryLowerBound;
            return this;
        }

        public Builder expiryUpperBound(long expiryUpperBound) {
            this.expiryUpperBound = expiryUpperBound;
            return this;
        }

        public HeavyQueryCacheConfig build() {
            return new HeavyQueryCacheConfig(this);
        }
    }
}
