package org.talleto.api.search.property;

import org.talleto.fs.ItemInfo;

/**
 * An item found by a property search.
 */
public class PropertySearchResult {

    private final ItemInfo itemInfo;

    public PropertySearchResult(ItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }
}
