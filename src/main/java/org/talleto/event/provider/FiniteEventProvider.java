/*
 * Event provider with a finite supply, adding a callback for when it finishes.
 */
package org.talleto.event.provider;

public interface FiniteEventProvider<T> extends EventProvider<T> {
    void onFinish();
}
