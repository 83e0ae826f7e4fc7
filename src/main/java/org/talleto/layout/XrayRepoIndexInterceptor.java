/*
 * After repository configuration changes are saved, hands the changes, grouped by repository
 * details type, to the Xray addon so it can report index differences. This happens only when the
 * addon says Xray is enabled.
 */
package org.talleto.layout;

import java.util.List;
import java.util.Map;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.xray.XrayAddon;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class XrayRepoIndexInterceptor implements RepoConfigChangeInterceptor {
    private static final Logger log = LoggerFactory.getLogger(XrayRepoIndexInterceptor.class);
    AddonsManager addonsManager;

    @Autowired
    public XrayRepoIndexInterceptor(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public void onAfterSave(Map<RepoDetailsType, List<RepoConfigChange>> repoConfigChanges) {
        log.debug("Xray index interceptor is running");
        XrayAddon xrayAddon = addonsManager.addonByType(XrayAddon.class);
        // When Xray is disabled, the changes are only logged at debug level and then dropped. This
        // interceptor keeps no state, so it does not hold them for a later call.
        if (xrayAddon.isXrayEnabled()) {
            log.debug("Xray enabled, searching for diff");
            xrayAddon.reportReposIndexDiff(repoConfigChanges);
        }
    }
}
