/*
 * Writes each usage consumption entry at INFO level as its rendered text, through this class's own
 * logger.
 */
package org.talleto.usage.logger;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.usage.entry.UsageConsumptionEntry;

@UtilityClass
@Slf4j
public class UsageConsumptionLogger {

    public static void logEntry(UsageConsumptionEntry usageConsumptionEntry) {
        log.info(usageConsumptionEntry.toString());
    }
}
