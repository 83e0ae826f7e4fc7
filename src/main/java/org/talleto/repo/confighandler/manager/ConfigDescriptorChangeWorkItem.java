/*
 * Work item carrying a descriptor change event and the per-handler create and update changes still
 * to apply, as returned by handleOnlyConfigDescriptorDeleteChange. Equality and hash use only the
 * change map, not the event. Two items with equal changes therefore count as equal and share the
 * unique key, which is the hash code as a string.
 */
package org.talleto.repo.confighandler.manager;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.talleto.repo.confighandler.AbstractConfigDescriptorEventHandler;
import org.talleto.repo.confighandler.ConfigChangeType;
import org.talleto.system.config.change.event.SystemConfigChangeEvent;
import org.talleto.workqueue.WorkItem;

@Getter
public class ConfigDescriptorChangeWorkItem extends WorkItem {

    private final SystemConfigChangeEvent configChangeEvent;
    private final Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> descriptorChanges;

    /**
     * Keeps the event and map references it is given; the manager builds the map and discards its
     * own reference.
     */
    protected ConfigDescriptorChangeWorkItem(SystemConfigChangeEvent configChangeEvent, Map<AbstractConfigDescriptorEventHandler, Map<ConfigChangeType, List<String>>> descriptorChanges) {
        this.configChangeEvent = configChangeEvent;
        this.descriptorChanges = descriptorChanges;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return String.valueOf(hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ConfigDescriptorChangeWorkItem that = (ConfigDescriptorChangeWorkItem) o;
        return this.descriptorChanges.equals(that.descriptorChanges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(descriptorChanges);
    }
}
