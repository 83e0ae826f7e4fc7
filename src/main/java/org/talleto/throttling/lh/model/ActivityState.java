/*
 * Holds an atomic running count and blocked flag for one activity, which many threads can update
 * without locking.
 */
package org.talleto.throttling.lh.model;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

@Data
public class ActivityState {
    private final AtomicLong runningActivities = new AtomicLong(0);
    private final AtomicBoolean isBlocked = new AtomicBoolean(false);
}
