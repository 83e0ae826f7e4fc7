/*
 * Empty interface with no members; implementers take on no methods or state.
 */
package org.talleto.repo;

public interface RepoPriority {
}
