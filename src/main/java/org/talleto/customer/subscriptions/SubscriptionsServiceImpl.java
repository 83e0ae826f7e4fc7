package org.talleto.customer.subscriptions;

import org.talleto.api.subscriptions.SubscriptionsService;
import org.springframework.stereotype.Service;

/**
 * The subscription of this installation. A subscription comes with an installed licence; this program has no way
 * to install one, so the subscription is not known and is not the free one.
 */
@Service
public class SubscriptionsServiceImpl implements SubscriptionsService {

    @Override
    public boolean isFreeSubscription() {
        return getSubscriptionType() == SubscriptionType.FREE;
    }

    @Override
    public SubscriptionType getSubscriptionType() {
        return null;
    }
}
