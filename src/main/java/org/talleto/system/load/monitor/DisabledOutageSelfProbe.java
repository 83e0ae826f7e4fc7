/*
 * Takes the outage probe's place when the monitor flags are on but the probe flag is not. It sends
 * no requests, always reports ProbeResult.INITIAL, and its stop does nothing.
 */
package org.talleto.system.load.monitor;

import lombok.extern.slf4j.Slf4j;

import org.talleto.spring.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression(SystemLoadMonitorConditions.OUTAGE_SELF_PROBE_DISABLED_EXPRESSION)
@Slf4j
public class DisabledOutageSelfProbe implements OutageSelfProbe {

    @Override
    public ProbeResult getLatestResult() {
        return ProbeResult.INITIAL;
    }

    @Override
    public void start() {
        log.debug("Outage self-diagnostic probe is disabled");
    }

    @Override
    public void stop() {
    }
}
