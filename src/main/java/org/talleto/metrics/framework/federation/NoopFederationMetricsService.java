/*
 * Supplies the reloadable federation metrics service that does no work: it is initialized after
 * the task service and answers every request with an empty string, whatever the flag.
 */
package org.talleto.metrics.framework.federation;

import lombok.extern.slf4j.Slf4j;

import org.talleto.schedule.TaskService;
import org.talleto.spring.Reloadable;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Reloadable(beanClass = FederationMetricsService.class, initAfter = {TaskService.class})
public class NoopFederationMetricsService implements FederationMetricsService {

    @Override
    public String getOpenMetrics(boolean applicationMetricsOnly) {
        return "";
    }
}
