/*
 * Holds one usage measure: percentage, used amount, limit, units and status text.
 */
package org.talleto.customer.updates;

import lombok.Data;

/**
 * See org.talleto.customer.updates.CustomerUpdatesService.
 */
@Data
public class UsageUpdateItem {
    double percentage;
    long used;
    long limit;
    String units;
    String status;
}
