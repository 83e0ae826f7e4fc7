package org.talleto.schedule;

/**
 * Base of the commands that a {@link Task} runs (its {@link Task#getType() type}).
 */
public abstract class TaskCallback {
}
