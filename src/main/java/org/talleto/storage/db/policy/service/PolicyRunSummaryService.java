package org.talleto.storage.db.policy.service;

import java.util.List;

import org.talleto.policy.PolicyType;

/**
 * The run summaries of retention policies. Failures are raised as {@link org.talleto.storage.StorageException}.
 */
public interface PolicyRunSummaryService {

    /**
     * The keys of the policies of the type that have a run in progress.
     */
    List<String> getRunningPolicies(PolicyType policyType);
}
