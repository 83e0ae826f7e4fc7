package org.talleto.throttling.lh.mode;

import lombok.extern.slf4j.Slf4j;

import org.talleto.spring.ConditionalOnExpression;
import org.talleto.throttling.lh.service.LoadHealerReactiveModeMonitorService;
import org.springframework.stereotype.Service;

/**
 * Simply log a message to indicate that the reactive service is not doing anything.
 */
@Slf4j
@Service
@ConditionalOnExpression("!('${artifactory.load.healer.mode}' == 'reactive')")
public class LoadHealerReactiveModeServiceImplDisable implements LoadHealerReactiveModeMonitorService {
    /**
     * Registered for every mode except reactive, so a monitor bean of this type always exists.
     */
    public LoadHealerReactiveModeServiceImplDisable() {
        log.debug("LoadHealerReactiveModeServiceImplDisable is called");
    }
}
