/*
 * Empty interface declaring no methods; implementing it requires no members.
 */
package org.talleto.model;

public interface GridTopology {
}
