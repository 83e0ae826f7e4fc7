package org.talleto.repo.http;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.talleto.repo.http.mbean.HTTPConnectionPool;
import org.springframework.stereotype.Service;

/**
 * The connection pools of the server's HTTP clients by name. A client puts its pool into the live
 * map; the map holds it weakly, so a pool whose client is gone is dropped on the next read.
 */
@Service
public class HttpConnectionPoolMonitorServiceImpl implements HttpConnectionPoolMonitorService {

    private final Map<String, WeakReference<HTTPConnectionPool>> pools = new ConcurrentHashMap<>();

    @Override
    public Map<String, WeakReference<HTTPConnectionPool>> getConnectionPools() {
        pools.values().removeIf(pool -> pool == null || pool.get() == null);
        return pools;
    }
}
