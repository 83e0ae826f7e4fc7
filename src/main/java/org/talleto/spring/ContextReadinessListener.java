package org.talleto.spring;

/**
 * Called once the program is ready to serve.
 */
public interface ContextReadinessListener {

    void onContextReady();
}
