package org.talleto.workqueue.mbean;

/**
 * The JMX view of a work queue (standard MBean interface of {@link WorkQueueWrapper}).
 */
public interface WorkQueueWrapperMBean {

    String getKey();

    int getQueueSize();

    int getMaxNumberOfWorkers();

    int getAvailablePermits();
}
