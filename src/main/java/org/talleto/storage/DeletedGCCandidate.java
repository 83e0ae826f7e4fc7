package org.talleto.storage;

/**
 * A garbage collection candidate whose binary was deleted.
 */
public class DeletedGCCandidate {

    private final GCCandidate deletedCandidate;

    public DeletedGCCandidate(GCCandidate deletedCandidate) {
        this.deletedCandidate = deletedCandidate;
    }

    public GCCandidate getDeletedCandidate() {
        return deletedCandidate;
    }
}
