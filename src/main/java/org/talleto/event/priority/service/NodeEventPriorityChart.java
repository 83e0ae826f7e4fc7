package org.talleto.event.priority.service;

/**
 * The priority chart of the node events of a category, as saved by the priority storage. Its content is laid
 * down by the priority chart strategies.
 */
public interface NodeEventPriorityChart {
}
