/*
 * Runs as a Quartz job under the system user and, only when the subscription is free, has the
 * CustomerUpdatesService bean fetch and store customer updates. For any other subscription it does
 * no fetching and only logs the subscription type at debug level. Both beans are looked up from
 * the context on each run.
 */
package org.talleto.customer.updates;

import lombok.extern.slf4j.Slf4j;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.subscriptions.SubscriptionsService;
import org.talleto.schedule.JobCommand;
import org.talleto.schedule.JobName;
import org.talleto.schedule.QuartzCommand;
import org.talleto.schedule.TaskUser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * See org.talleto.customer.updates.CustomerUpdatesService.
 */
@Slf4j
@JobCommand(jobName = JobName.CUSTOMER_UPDATES, description = "Usage Updates", singleton = true,
        clusterSingleton = false, allowedAffinity = false, schedulerUser = TaskUser.SYSTEM,
        manualUser = TaskUser.SYSTEM)
public class CustomerUpdatesJob extends QuartzCommand {

    @Override
    protected void onExecute(JobExecutionContext callbackContext) throws JobExecutionException {
        var subscriptionsService = ContextHelper.get().beanForType(SubscriptionsService.class);
        if (subscriptionsService.isFreeSubscription()) {
            log.debug("Usage Updates job started");
            var customerUpdateService = ContextHelper.get().beanForType(CustomerUpdatesService.class);
            customerUpdateService.fetchCustomerUpdatesAndStore();
            log.debug("Usage Updates job finished");
        } else if (log.isDebugEnabled()) {
            var subscriptionType = subscriptionsService.getSubscriptionType();
            if (subscriptionType != null) {
                log.debug("Found non free subscription {}", subscriptionType.getString());
            }
        }
    }
}
