/*
 * A no-argument action for lambdas whose run may throw IOException.
 */
package org.talleto.throttling.rrl.strategy;

import java.io.IOException;

@FunctionalInterface
public interface RunnableWithException {
    void run() throws IOException;
}
