package org.talleto.customer.updates;

import org.talleto.spring.ContextCreationListener;

/**
 * Service that checks usage updates.
 */
public interface CustomerUpdatesService extends ContextCreationListener {
    /**
     * Text for a free subscription whose email is not validated. It ends by naming the action that
     * validateEmail performs. validateEmail does nothing by default, so implementations need not
     * override it.
     */
    String EMAIL_NOT_VALIDATED_MESSAGE = "Your email address has not been verified yet and your subscription might" +
            " get cancelled. Resend email verification";

    /**
     * Get saved customer updates data result.
     *
     * @return Customer updates result.
     */
    CustomerUpdatesModel getCustomerUpdates();

    /**
     * Get saved customer updates data result or fetch if need (in case of failure).
     *
     * @return Customer updates result.
     */
    CustomerUpdatesModel getCustomerUpdatesFetchIfNeeded();

    /**
     * Fetch the updated usage models and save the result.
     */
    void fetchCustomerUpdatesAndStore();

    /**
     * Is traffic usages exceed limit .
     *
     * @return True if blocked
     */
    boolean isTrafficUsageBlocked();

    /**
     * Resend email verification request.
     */
    default void validateEmail(){
    }

    /**
     * Is current free subscription validated.
     *
     * @return True if validated, otherwise false.
     */
    boolean isEmailValidated();
}
