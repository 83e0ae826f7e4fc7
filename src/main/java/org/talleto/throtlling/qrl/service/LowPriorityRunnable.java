package org.talleto.throtlling.qrl.service;

import java.io.IOException;

import jakarta.servlet.ServletException;

/**
 * The rest of a request's filter chain, run under the low-priority query rate limiter.
 */
@FunctionalInterface
public interface LowPriorityRunnable {
    void run() throws ServletException, IOException;
}
