/*
 * Wraps an EventInfo as a QueueEvent and forwards id, hints, path, type and timestamp to it. The
 * path is also split into a repository key and an artifact path through a RepoPath built once at
 * construction. The two-argument constructor additionally links the event it was derived from.
 */
package org.talleto.queue;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.Set;

import lombok.Getter;

import org.talleto.event.EventType;
import org.talleto.event.queue.QueueEvent;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.event.EventInfo;

public class QueueEventImpl implements QueueEvent {

    @Getter
    private final EventInfo event;
    @Getter
    private QueueEvent originalEvent;
    private final RepoPath repoPath;

    public QueueEventImpl(EventInfo event) {
        this.event = event;
        // The repository key and artifact path are fixed from the path seen at construction time,
        // not recomputed on later calls.
        repoPath = RepoPathFactory.create(getPath());
    }

    public QueueEventImpl(QueueEventImpl event, QueueEventImpl originalEvent) {
        // Only the wrapped EventInfo of the first argument is reused, so any originalEvent it held
        // is not carried over.
        this(event.getEvent());
        this.originalEvent = originalEvent;
    }

    @Override
    public long getEventId() {
        return event.getEventId();
    }

    @Nullable
    public Set<String> getHints() {
        return event.getHints();
    }

    public String getRepoKey() {
        return repoPath.getRepoKey();
    }

    public String getArtifactPath() {
        return repoPath.getPath();
    }

    @Override
    public String getPath() {
        return event.getPath();
    }

    @Override
    public EventType getType() {
        return event.getType();
    }

    @Override
    public long getTimestamp() {
        return event.getTimestamp();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass, including an anonymous one, never
        // equals a plain QueueEventImpl even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueueEventImpl event = (QueueEventImpl) o;
        return getTimestamp() == event.getTimestamp() &&
                getEventId() == event.getEventId() &&
                getType() == event.getType() &&
                Objects.equals(getPath(), event.getPath()) &&
                Objects.equals(getHints(), event.getHints());
    }

    @Override
    public int hashCode() {
        // The hash uses timestamp, id, path and hints. All of these also take part in equals, so
        // equal events always hash alike.
        return Objects.hash(getTimestamp(), getEventId(), getPath(), getPath(), getHints());
    }

    @Override
    public String toString() {
        // The text has the form timestamp|id|type|path; hints are left out.
        return getTimestamp() + "|" + getEventId() + "|" + getType() + "|" + getPath();
    }
}
