/*
 * Throttles search requests whose servlet path fully matches a configured regex, using a semaphore
 * manager that bounds searches globally and per user. The pattern and the limiter settings are
 * read once when the bean is built, while the enabled flag is checked on every request.
 * wrapRequestWithSearchLimit obtains permits through tryAcquireSearchPermits, which reuses
 * isSearchLimitingNeeded, then runs the search inside try-with-resources so the permits are
 * released however the search ends. When no permit is granted, SearchTooManyRequestsException is
 * thrown before the search runs.
 */
package org.talleto.throttling.search.service;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.security.SecurityService;
import org.talleto.exception.SearchTooManyRequestsException;
import org.talleto.storage.common.semaphore.UserGlobalSemaphoresManager;
import org.talleto.throtlling.search.service.SearchLimitRunnable;
import org.talleto.throtlling.search.service.SearchRateLimiterService;
import org.talleto.webapp.servlet.RequestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static org.talleto.common.ConstantValues.searchLimit;
import static org.talleto.common.ConstantValues.searchLimitEnabled;
import static org.talleto.common.ConstantValues.searchLimitPatternAdditionalList;
import static org.talleto.common.ConstantValues.searchLimitPatternDefaultList;
import static org.talleto.common.ConstantValues.searchPendingTimeoutMillis;
import static org.talleto.common.ConstantValues.searchUserLimitPercent;

@Slf4j
@Service
public class SearchRateLimiterServiceImpl implements SearchRateLimiterService {

    private final Pattern searchLimitPattern;
    private final UserGlobalSemaphoresManager searchSemaphoreManager;
    private final SecurityService securityService;

    @Autowired
    public SearchRateLimiterServiceImpl(SecurityService securityService) {
        // Compiled only here, so edits to either pattern list take effect only for a new instance.
        searchLimitPattern = getSearchLimitPattern();
        // Global limit, user percent and pending timeout are read here once and passed to the
        // manager with a label for its own use.
        searchSemaphoreManager = new UserGlobalSemaphoresManager(searchLimit.getInt(), searchUserLimitPercent.getInt(),
                searchPendingTimeoutMillis.getLong(), "Search API limiter");
        this.securityService = securityService;
    }

    @Override
    public boolean isSearchLimitingNeeded(@Nonnull HttpServletRequest request) {
        // A null pattern means the default list was blank or the combined regex failed to compile,
        // so limiting is off.
        if (!searchLimitEnabled.getBoolean() || searchLimitPattern == null) {
            return false;
        }
        String path = RequestUtils.getServletPathFromRequest(request);
        // matches() needs the whole path to match, not just a substring of it.
        if (!searchLimitPattern.matcher(path).matches()) {
            return false;
        }

        // Don't limit system requests
        return !"_system_".equals(securityService.currentUsername());
    }

    @Override
    public void wrapRequestWithSearchLimit(@Nonnull HttpServletRequest request,
            @Nonnull SearchLimitRunnable runnable) throws ServletException, IOException {

        // A null holder is legal in try-with-resources and is simply not closed, which is the path
        // for requests that are not limited.
        try (UserGlobalSemaphoresManager.PermitsHolder ignore = tryAcquireSearchPermits(request)) {
            // The semaphore's permits will be released automatically when the search operation completes
            // or fails due to exception
            runnable.run();
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the InterruptedException so code further up
            // can still see it.
            Thread.currentThread().interrupt();
            throw new ServletException("Search execution interrupted while acquiring semaphore", e);
        }
    }

    @Nullable
    private UserGlobalSemaphoresManager.PermitsHolder tryAcquireSearchPermits(
            @Nonnull HttpServletRequest request) throws InterruptedException {
        if (!isSearchLimitingNeeded(request)) {
            // Null tells the caller to run the search without holding any permit.
            return null;
        }
        String username = securityService.currentUsername();
        String path = RequestUtils.getServletPathFromRequest(request);
        log.debug("Search rate limit applied for path: {} user: {}", path, username);
        UserGlobalSemaphoresManager.PermitsHolder permits = searchSemaphoreManager.tryAcquire(username);
        if (permits == null) {
            log.debug("Didn't acquire semaphore. Too-Many-Requests response will be sent. path: {}", path);
            // This is not an InterruptedException, so the caller's catch ignores it and it
            // propagates out before the search runs.
            throw new SearchTooManyRequestsException();
        }
        return permits;
    }

    @Nullable
    private Pattern getSearchLimitPattern() {
        try {
            String defaultList = searchLimitPatternDefaultList.getString();
            // A blank default list turns limiting off even if the additional list is set.
            if (defaultList.isBlank()) {
                return null;
            }
            String additionalList = searchLimitPatternAdditionalList.getString();
            // The lists are joined as alternatives, for example "/a/.*" and "/b" give "/a/.*|/b";
            // a blank additional list adds nothing.
            return Pattern.compile(defaultList + (additionalList.isBlank() ? StringUtils.EMPTY : "|" + additionalList));
        } catch (PatternSyntaxException e) {
            // Logs and returns null instead of failing bean creation, so a bad regex just disables
            // limiting.
            log.error("Search rate limiter regex compilation failed: {}", e.getMessage());
            return null;
        }
    }
}
