/*
 * Declares a reloadable manager that takes config change work items and old and new central
 * descriptors, and that can derive a descriptor work item from a delete change.
 */
package org.talleto.repo.confighandler.manager;

import org.talleto.async.Async;
import org.talleto.async.WorkQueueConfig;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.repo.confighandler.ConfigChangeWorkItem;
import org.talleto.spring.ReloadableBean;

public interface ConfigChangeEventHandlerManager extends ReloadableBean {

    /**
     * Both handle overloads use the same named work queue settings, so keep them matched when
     * changing either.
     */
    @Async(delayUntilAfterCommit = true, workQueue = @WorkQueueConfig(name = "System Config Change Work Queue", blockUntilFinished = true))
    void handle(ConfigChangeWorkItem changeWorkItem);

    @Async(delayUntilAfterCommit = true, workQueue = @WorkQueueConfig(name = "System Config Change Work Queue", blockUntilFinished = true))
    void handle(ConfigDescriptorChangeWorkItem changeDescriptorWorkItem);

    @Async
    void handleCreateOrUpdateChanges(MutableCentralConfigDescriptor newConfig, CentralConfigDescriptor oldConfig);

    ConfigDescriptorChangeWorkItem handleOnlyConfigDescriptorDeleteChange(ConfigChangeWorkItem changeWorkItem);
}
