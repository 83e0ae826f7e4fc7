package org.talleto.addon.worker;

import org.talleto.common.addon.Addon;
import org.talleto.fs.ItemInfo;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;

/**
 * Runs the workers (user event handlers) that subscribe to storage events.
 */
public interface WorkersAddon extends Addon {

    /**
     * Runs the workers of the event for the item.
     *
     * @param event    the storage event
     * @param itemInfo the item the event is about
     * @param args     the further data of the event, in the order of the interceptor hook (for
     *                 example the target path and properties of a move, the key and values of a
     *                 property change, the delete context)
     */
    void run(SupportedUnifiedEvents event, ItemInfo itemInfo, Object... args);
}
