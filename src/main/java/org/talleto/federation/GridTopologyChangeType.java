package org.talleto.federation;

/**
 * Enumeration of possible grid topology change types.
 */
public enum GridTopologyChangeType {
    /**
     * A new grid topology was created.
     */
    CREATED,
    
    /**
     * An existing grid topology was updated with new information.
     */
    UPDATED,
    
    /**
     * A grid topology was deleted.
     */
    DELETED
}
