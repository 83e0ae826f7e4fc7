package org.talleto.cron;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;

/**
 * Quartz cron expression helpers.
 */
public final class CronUtils {

    private CronUtils() {
    }

    /**
     * @return true if the expression is a valid Quartz cron expression
     */
    public static boolean isValid(String cronExpression) {
        return StringUtils.isNotBlank(cronExpression) && CronExpression.isValidExpression(cronExpression);
    }

    /**
     * @return the next time after now at which the expression fires, or null if it never fires again
     * @throws IllegalArgumentException if the expression is not valid
     */
    public static Date getNextExecution(String cronExpression) {
        return getNextExecutionAfter(cronExpression, System.currentTimeMillis());
    }

    /**
     * @return the next time after the given time (millis) at which the expression fires, or null if none
     * @throws IllegalArgumentException if the expression is not valid
     */
    public static Date getNextExecutionAfter(String cronExpression, long afterMillis) {
        return parse(cronExpression).getNextValidTimeAfter(new Date(afterMillis));
    }

    private static CronExpression parse(String cronExpression) {
        try {
            return new CronExpression(cronExpression);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid cron expression '" + cronExpression + "': " + e.getMessage(),
                    e);
        }
    }
}
