/*
 * Contract for applying a strategy to a given priority chart; nothing is returned.
 */
package org.talleto.event.priority.service.strategy;

import org.talleto.event.priority.service.NodeEventPriorityChart;

public interface PriorityChartStrategy {
    void apply(NodeEventPriorityChart priorityChart);
}
