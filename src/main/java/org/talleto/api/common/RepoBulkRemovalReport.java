package org.talleto.api.common;

import java.util.Collection;
import java.util.List;

import lombok.Getter;

/**
 * The per-repository outcomes of a bulk repository removal, in the order the keys were given.
 */
@Getter
public class RepoBulkRemovalReport {

    private final List<RepoRemovalStatusHolder> statusHolders;

    public RepoBulkRemovalReport(RepoRemovalStatusHolder statusHolder) {
        this.statusHolders = List.of(statusHolder);
    }

    public RepoBulkRemovalReport(Collection<RepoRemovalStatusHolder> statusHolders) {
        this.statusHolders = List.copyOf(statusHolders);
    }
}
