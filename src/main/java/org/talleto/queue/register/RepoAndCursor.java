/*
 * Pair of a repository key and cursor type with final fields, equal only when both match, so it
 * can serve as a map or set key.
 */
package org.talleto.queue.register;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.event.queue.QueueCursorType;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class RepoAndCursor {
    final String repoKey;
    final QueueCursorType cursorType;
}
