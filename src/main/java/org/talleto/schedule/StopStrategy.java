/*
 * The three strategies that a StopCommand's required strategy element can name.
 */
package org.talleto.schedule;

public enum StopStrategy {
    STOP, IMPOSSIBLE, PAUSE
}
