package org.talleto.addon.worker;

import lombok.extern.slf4j.Slf4j;

import org.talleto.fs.ItemInfo;
import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;
import org.springframework.stereotype.Component;

/**
 * Workers run on a server of their own, which this installation does not have: no worker subscribes to an
 * event, so none runs.
 */
@Slf4j
@Component
public class WorkersAddonImpl implements WorkersAddon {

    @Override
    public void run(SupportedUnifiedEvents event, ItemInfo itemInfo, Object... args) {
        log.trace("No workers installed: {} of '{}' runs none", event, itemInfo.getRepoPath());
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
