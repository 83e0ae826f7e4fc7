package org.talleto.throtlling.search.service;

import java.io.IOException;

import jakarta.annotation.Nonnull;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Limits concurrent search API requests per user, within a global budget.
 */
public interface SearchRateLimiterService {

    /**
     * True when the request is a search request that must hold a permit to run.
     */
    boolean isSearchLimitingNeeded(@Nonnull HttpServletRequest request);

    /**
     * Runs the request, holding a search permit of the current user while it runs when limiting is needed.
     */
    void wrapRequestWithSearchLimit(@Nonnull HttpServletRequest request, @Nonnull SearchLimitRunnable runnable)
            throws ServletException, IOException;
}
