package org.talleto.repo.http;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.talleto.repo.http.mbean.HTTPConnectionPool;

/**
 * Keeps track of the HTTP connection pools of remote repositories and other HTTP clients.
 */
public interface HttpConnectionPoolMonitorService {

    /**
     * @return pool name to pool; a pool whose client was discarded is cleared from its reference
     */
    Map<String, WeakReference<HTTPConnectionPool>> getConnectionPools();
}
