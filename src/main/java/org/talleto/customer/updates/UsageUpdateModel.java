/*
 * Groups storage, traffic and build time usage items and reports whether any of them has reached
 * warning or blocked status.
 */
package org.talleto.customer.updates;

import lombok.Data;

/**
 * See org.talleto.customer.updates.CustomerUpdatesService.
 */
@Data
public class UsageUpdateModel {
    UsageUpdateItem storage;
    UsageUpdateItem traffic;
    UsageUpdateItem buildTime;

    /**
     * Status texts the checks compare against, ignoring case, so "Blocked" matches BLOCKED.
     */
    public enum StatusType {
        NORMAL("normal"),
        WARNING("warning"),
        BLOCKED("blocked");

        private String type;

        StatusType(String statusType) {
            type = statusType;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * True when at least one present item has warning status; null items are skipped, so an
     * all-null model gives false, and blocked items do not count.
     */
    public boolean hasWarningReached() {
        return traffic != null && traffic.getStatus().equalsIgnoreCase(StatusType.WARNING.type) ||
                storage != null && storage.getStatus().equalsIgnoreCase(StatusType.WARNING.type) ||
                buildTime != null && buildTime.getStatus().equalsIgnoreCase(StatusType.WARNING.type);
    }

    /**
     * Same check as hasWarningReached, but for blocked status.
     */
    public boolean hasLimitReached() {
        return traffic != null && traffic.getStatus().equalsIgnoreCase(StatusType.BLOCKED.type) ||
                storage != null && storage.getStatus().equalsIgnoreCase(StatusType.BLOCKED.type) ||
                buildTime != null && buildTime.getStatus().equalsIgnoreCase(StatusType.BLOCKED.type);
    }
}
