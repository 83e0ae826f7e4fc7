/*
 * Lists the two settings an activity's reactive state can take.
 */
package org.talleto.throttling.lh.model;

public enum ReactiveActivityState {
    IDLE,
    REACTIVE
}
