package org.talleto.storage.mbean;

/**
 * Under the JMX naming convention, getSize is exposed as the read-only attribute Size.
 */
public interface ManagedStorageMBean {
    /**
     * @return The artifactory storage size
     */
    long getSize();
}
