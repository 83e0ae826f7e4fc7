/*
 * Holds usage updates and an email flag that starts true, so new models count as validated.
 */
package org.talleto.customer.updates;

import lombok.Data;

/**
 * See org.talleto.customer.updates.CustomerUpdatesService.
 */
@Data
public class CustomerUpdatesModel {
    private UsageUpdateModel usage;
    private boolean freeEmailValidated;

    public CustomerUpdatesModel() {
        this.freeEmailValidated = true;
    }
}
