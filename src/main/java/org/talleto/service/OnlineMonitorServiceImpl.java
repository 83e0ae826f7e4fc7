package org.talleto.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.schedule.monitor.OnlineMonitorService;

/**
 * The online monitor of remote repositories. No remote repository is ever assumed offline here (see
 * {@code RemoteRepoBase.isAssumedOffline}), so no monitor is running: stopping one is only noted.
 */
@Slf4j
@Service
public class OnlineMonitorServiceImpl implements OnlineMonitorService {

    @Override
    public void stopMonitorForRepo(String repoKey) {
        log.debug("No online monitor runs for remote repository '{}'", repoKey);
    }
}
