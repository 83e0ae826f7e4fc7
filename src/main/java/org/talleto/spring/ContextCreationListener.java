package org.talleto.spring;

/**
 * Called once the context is created and its reloadable beans are initialised.
 */
@FunctionalInterface
public interface ContextCreationListener {

    void onContextCreated();
}
