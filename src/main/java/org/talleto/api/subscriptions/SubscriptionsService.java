package org.talleto.api.subscriptions;

/**
 * The subscription (commercial plan) of this installation.
 */
public interface SubscriptionsService {

    /**
     * @return true when the installation runs on the free subscription
     */
    boolean isFreeSubscription();

    /**
     * @return the subscription of the installation, or null when it is not known
     */
    SubscriptionType getSubscriptionType();

    /**
     * Kinds of subscription.
     */
    enum SubscriptionType {
        FREE("free"),
        PAID("paid");

        private final String string;

        SubscriptionType(String string) {
            this.string = string;
        }

        /**
         * @return the name of the subscription as written in logs and settings
         */
        public String getString() {
            return string;
        }
    }
}
