package org.talleto.storage.service.constraints;

/**
 * Generic interface for simple business rules constraints
 *
 */
public interface Criteria<T> {

    /**
     * Returns true if an object meets the constraints of the criteria.
     * @param item A item subject to the criteria
     * @return true if an object meets the constraints of the criteria.
     */
    boolean meet(T item);

}
