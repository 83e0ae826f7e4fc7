package org.talleto.api.search.gavc;

import java.util.Objects;

import org.talleto.api.module.ModuleInfo;
import org.talleto.fs.ItemInfo;

/**
 * A file found by a Maven coordinates search, with the coordinates read from its path. Two results
 * are the same when they name the same path.
 */
public class GavcSearchResult {

    private final ItemInfo itemInfo;
    private final ModuleInfo moduleInfo;

    public GavcSearchResult(ItemInfo itemInfo, ModuleInfo moduleInfo) {
        this.itemInfo = itemInfo;
        this.moduleInfo = moduleInfo;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }

    public ModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof GavcSearchResult that && itemInfo.getRepoPath().equals(that.itemInfo.getRepoPath()));
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemInfo.getRepoPath());
    }
}
