/*
 * Empty interface with no methods, so implementers need add nothing.
 */
package org.talleto.model;

public interface QueuePosition {
}
