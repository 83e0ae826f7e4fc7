/*
 * Wraps one system config change event as a work queue item. Its identity, equality and hash all
 * come from that event alone, so two items that carry equal events count as the same work.
 */
package org.talleto.repo.confighandler;

import jakarta.annotation.Nonnull;

import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.talleto.workqueue.WorkItem;

@Getter
@ToString
@RequiredArgsConstructor
public class ConfigChangeWorkItem extends WorkItem {

    private final SystemConfigChangeEvent configChangeEvent;

    @Override
    @Nonnull
    public String getUniqueKey() {
        // The key is the decimal string of the event-based hash code, so equal events always give
        // the same key.
        return String.valueOf(hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConfigChangeWorkItem that = (ConfigChangeWorkItem) o;
        return configChangeEvent.equals(that.configChangeEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(configChangeEvent);
    }
}
