/*
 * Unchecked exception for a full executor queue; it only carries a message.
 */
package org.talleto.schedule;

public class FullExecutorQueueException extends RuntimeException {
    public FullExecutorQueueException(String msg) {
        super(msg);
    }
}
