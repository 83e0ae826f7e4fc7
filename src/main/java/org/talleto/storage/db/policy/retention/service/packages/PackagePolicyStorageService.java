package org.talleto.storage.db.policy.retention.service.packages;

import java.util.List;

import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;

/**
 * The stored retention policies. Failures are raised as {@link org.talleto.storage.StorageException}.
 */
public interface PackagePolicyStorageService {

    /**
     * All stored policies of the type that select items of the item type.
     */
    List<StoredPolicy> getAll(PolicyType policyType, PolicyItemType itemType);

    /**
     * A stored policy: its key, whether it is enabled, and the cron expression it runs on (blank when it runs
     * only on demand).
     */
    record StoredPolicy(String policyKey, boolean enabled, String cronExp) {
    }
}
