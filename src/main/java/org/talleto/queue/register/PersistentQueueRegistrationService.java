/*
 * Contract for registering persistent queues per repository key and for fixed queues that belong
 * to no repository. It offers lookups by repository, cursor type, propagate types or queue name,
 * and updates to the fixed queues' status and next marker. Through the interfaces it extends, it
 * also takes part in queue service calls, bean reloads and repository config change notifications.
 */
package org.talleto.queue.register;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.talleto.event.queue.QueueConfiguration;
import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueEventImplementor;
import org.talleto.event.queue.QueueService;
import org.talleto.queue.services.PersistentQueue;
import org.talleto.spring.ReloadableBean;
import org.talleto.spring.RepoConfigChangeListener;
import org.talleto.storage.db.event.entity.enums.NodeEventCursorStatus;

public interface PersistentQueueRegistrationService extends QueueService, ReloadableBean, RepoConfigChangeListener {

    void register(String repoKey, QueueConfiguration queueConfiguration, PersistentQueue persistentQueue);

    void registerRepository(String repoKey);

    void deRegisterRepository(String repoKey);

    /**
     * Returns the queues registered for one repository key and cursor type.
     */
    Collection<PersistentQueue> getQueues(String repoKey, QueueCursorType eventType);

    Collection<PersistentQueue> getQueues(Set<String> propagateTypes);

    Collection<PersistentQueue> getAllQueues();

    /**
     * Copies the {@link NodeEventCursor} of eventType and queueName of source repo to the target repo.
     */
    void copyQueue(String sourceRepoKey, String targetRepoKey, String queueName, QueueCursorType eventType, QueueEventImplementor eventImplementor);

    /**
     * Find queue that handle the {@code eventType} and {@code queueName}.
     */
    Optional<PersistentQueue> findQueue(String queueName, QueueCursorType eventType, String nodeId);

    Collection<PersistentQueue> getConstantQueues();

    NodeEventCursorStatus getConstantQueueState(String eventType);

    /**
     * Sets the status and the next marker together, while updateConstantQueueStatus below changes
     * only the status.
     */
    void updateConstantQueue(QueueCursorType queueCursorType, NodeEventCursorStatus nodeEventCursorStatus, long nextMarker);

    /**
     * Update the state of the constant queue of {@code queueCursorType}.
     */
    void updateConstantQueueStatus(QueueCursorType queueCursorType, NodeEventCursorStatus nodeEventCursorStatus);
}
