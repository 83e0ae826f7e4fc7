package org.talleto.devopsagent.errorcatalog.ingestion;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Remembers the template id of each error signature, so that the flush job looks up in the database
 * only signatures it has not seen. Bounded; the least used entries go first.
 */
public class SignatureToTemplateIdCache {

    public static final long MAX_ENTRIES = 50_000;

    private final Cache<String, Long> cache = Caffeine.newBuilder()
            .maximumSize(MAX_ENTRIES)
            .recordStats()
            .build();

    /**
     * @return the template id of the signature, or null when it is not cached
     */
    public Long getIfPresent(String signatureHash) {
        return cache.getIfPresent(signatureHash);
    }

    public void put(String signatureHash, Long templateId) {
        cache.put(signatureHash, templateId);
    }

    /**
     * @return the share of lookups that found an id, 1.0 before any lookup
     */
    public double hitRate() {
        return cache.stats().hitRate();
    }

    /**
     * @return the approximate number of cached signatures
     */
    public long size() {
        return cache.estimatedSize();
    }
}
