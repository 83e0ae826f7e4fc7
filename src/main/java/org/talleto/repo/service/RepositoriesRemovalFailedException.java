/*
 * Unchecked exception carrying a bulk repository removal report, either given directly or built
 * from a removal status holder. Lombok exposes the report through a getter, and no message is set.
 */
package org.talleto.repo.service;

import lombok.Getter;

import org.talleto.api.common.RepoBulkRemovalReport;
import org.talleto.api.common.RepoRemovalStatusHolder;

@Getter
public class RepositoriesRemovalFailedException extends RuntimeException {

    /**
     * Transient, so the report is not written when the exception is serialized.
     */
    private final transient RepoBulkRemovalReport repoBulkRemovalReport;

    public RepositoriesRemovalFailedException(RepoBulkRemovalReport repoBulkRemovalReport) {
        this.repoBulkRemovalReport = repoBulkRemovalReport;
    }

    public RepositoriesRemovalFailedException(RepoRemovalStatusHolder statusHolder) {
        this.repoBulkRemovalReport = new RepoBulkRemovalReport(statusHolder);
    }

}
