package org.talleto.throtlling.search.service;

import java.io.IOException;

import jakarta.servlet.ServletException;

/**
 * The rest of a search request's filter chain, run while the user holds a search permit.
 */
@FunctionalInterface
public interface SearchLimitRunnable {
    void run() throws ServletException, IOException;
}
