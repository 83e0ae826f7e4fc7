// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.events;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * Published after binaries were deleted from the binary store: the SHA-256 checksums of the deleted binaries.
 */
public class DeletedBinariesEvent extends ApplicationEvent {

    private final List<String> deletedSha2s;

    public DeletedBinariesEvent(Object source, List<String> deletedSha2s) {
        super(source);
        this.deletedSha2s = List.copyOf(deletedSha2s);
    }

    public List<String> getDeletedSha2s() {
        return deletedSha2s;
    }
}
