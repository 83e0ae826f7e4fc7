package org.talleto.federation;

/**
 * Status values for full sync operations.
 * 
 * <p>This enum defines the possible states of a full sync operation:
 * 
 * <ul>
 * <li><strong>RUNNING</strong>: The sync operation is currently in progress</li>
 * <li><strong>NOT_RUNNING</strong>: No sync operation is currently active</li>
 * </ul>
 */
public enum FullSyncStatus {
    /** Sync operation is currently in progress */
    RUNNING, 
    
    /** No sync operation is currently active */
    NOT_RUNNING
}
