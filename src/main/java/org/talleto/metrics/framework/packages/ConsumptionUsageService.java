package org.talleto.metrics.framework.packages;

import org.talleto.spring.ReloadableBean;

/**
 * Service to record Consumption Usage Metrics
 */
public interface ConsumptionUsageService extends ReloadableBean {

}
