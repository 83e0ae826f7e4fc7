package org.talleto.event;

/**
 * Kind of a node event in the event log. Stored and read by its name.
 */
public enum EventType {
    create,
    update,
    delete,
    props
}
