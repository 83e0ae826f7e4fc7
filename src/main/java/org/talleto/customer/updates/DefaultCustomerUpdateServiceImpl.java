/*
 * No-op CustomerUpdatesService: fetching and context creation do nothing, traffic is never blocked
 * and email always counts as validated.
 */
package org.talleto.customer.updates;

import org.springframework.stereotype.Service;

/**
 * Default implementation of CustomerUpdatesService
 */
@Service
public class DefaultCustomerUpdateServiceImpl implements CustomerUpdatesService {

    @Override
    public CustomerUpdatesModel getCustomerUpdates() {
        // Callers receive null here, not an empty model, from both getters.
        return null;
    }

    @Override
    public CustomerUpdatesModel getCustomerUpdatesFetchIfNeeded() {
        return null;
    }

    @Override
    public void fetchCustomerUpdatesAndStore() {
    }

    @Override
    public boolean isTrafficUsageBlocked() {
        return false;
    }

    @Override
    public boolean isEmailValidated() {
        return true;
    }

    @Override
    public void onContextCreated() {
    }
}
