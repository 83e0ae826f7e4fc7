// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.hqc.service;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.jfrog.common.concurrency.ConflictsGuard;
import org.jfrog.storage.hqc.dao.HeavyQueryCacheDao;
import org.jfrog.storage.hqc.exception.HeavyQueryCacheException;
import org.jfrog.storage.hqc.model.HeavyQueryCacheConfig;
import org.jfrog.storage.id.DbNextIdGetter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The heavy query cache over its table. A valid entry is read back as JSON. Otherwise one caller per entry
 * computes the value, under a lock of the conflicts guard; a caller that finds the lock taken waits up to the
 * lock period and then reads what the other one stored. The value is stored when computing it took long
 * enough and its JSON is small enough, valid for the computing time multiplied by the expiry factor (within
 * the bounds). When the cache is disabled every call computes.
 */
public class HeavyQueryCacheServiceImpl implements HeavyQueryCacheService {

    private static final Logger log = LoggerFactory.getLogger(HeavyQueryCacheServiceImpl.class);
    private static final String ID_TYPE = "hqc";

    private final HeavyQueryCacheDao dao;
    private final HeavyQueryCacheConflictsGuardProvider conflictsGuardProvider;
    private final Supplier<DbNextIdGetter> idGetterSupplier;
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private volatile boolean hqcEnabled = true;

    public HeavyQueryCacheServiceImpl(HeavyQueryCacheDao dao, HeavyQueryCacheConflictsGuardProvider conflictsGuardProvider,
            Supplier<DbNextIdGetter> idGetterSupplier) {
        this.dao = dao;
        this.conflictsGuardProvider = conflictsGuardProvider;
        this.idGetterSupplier = idGetterSupplier;
    }

    public void setHqcEnabled(boolean hqcEnabled) {
        this.hqcEnabled = hqcEnabled;
    }

    /**
     * The entry key made from method arguments: their text joined with '|' (null as "null"), "" for none.
     */
    public static String entryKeyOf(Object... args) {
        if (args == null || args.length == 0) {
            return "";
        }
        return Arrays.stream(args).map(String::valueOf).collect(Collectors.joining("|"));
    }

    @Override
    public <T> T get(Callable<T> callable, Class<T> clazz, String entryKey, String hqcType, HeavyQueryCacheConfig config) {
        return get(callable, clazz, entryKey, hqcType, config, false);
    }

    @Override
    public <T> T get(Callable<T> callable, Class<T> clazz, String entryKey, String hqcType, HeavyQueryCacheConfig config,
            boolean forceRefresh) {
        if (!hqcEnabled) {
            return call(callable, hqcType);
        }
        if (!forceRefresh) {
            Optional<T> cached = readValid(clazz, entryKey, hqcType);
            if (cached.isPresent()) {
                return cached.get();
            }
        }
        ConflictsGuard<String> guard = conflictsGuardProvider.getConflictsGuard();
        String lockKey = hqcType + ":" + entryKey;
        boolean locked;
        try {
            locked = guard.tryToLock(lockKey, config.getThreadLockPeriod(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HeavyQueryCacheException("Interrupted while waiting for heavy query cache entry " + lockKey, e);
        }
        if (!locked) {
            return readValid(clazz, entryKey, hqcType).orElseThrow(() -> new HeavyQueryCacheException(
                    "Timed out waiting for heavy query cache entry " + lockKey));
        }
        try {
            if (!forceRefresh) {
                Optional<T> cached = readValid(clazz, entryKey, hqcType);
                if (cached.isPresent()) {
                    return cached.get();
                }
            }
            long start = System.currentTimeMillis();
            T value = call(callable, hqcType);
            long duration = System.currentTimeMillis() - start;
            store(value, entryKey, hqcType, config, duration);
            return value;
        } finally {
            guard.unlock(lockKey);
        }
    }

    @Override
    public void evict(String hqcType, Object... args) {
        try {
            if (args == null || args.length == 0) {
                dao.deleteByType(hqcType);
            } else {
                dao.delete(hqcType, entryKeyOf(args));
            }
        } catch (SQLException e) {
            throw new HeavyQueryCacheException("Failed to evict heavy query cache entries of type " + hqcType, e);
        }
    }

    @Override
    public void runCleanup() {
        try {
            int deleted = dao.deleteExpired(System.currentTimeMillis());
            log.debug("Heavy query cache cleanup deleted {} expired entries", deleted);
        } catch (SQLException e) {
            throw new HeavyQueryCacheException("Failed to clean up the heavy query cache", e);
        }
    }

    private <T> Optional<T> readValid(Class<T> clazz, String entryKey, String hqcType) {
        try {
            Optional<HeavyQueryCacheDao.Entry> entry = dao.find(hqcType, entryKey);
            if (entry.isEmpty() || entry.get().expiry() < System.currentTimeMillis()) {
                return Optional.empty();
            }
            return Optional.ofNullable(mapper.readValue(entry.get().value(), clazz));
        } catch (SQLException e) {
            throw new HeavyQueryCacheException("Failed to read heavy query cache entry " + hqcType + ":" + entryKey, e);
        } catch (java.io.IOException e) {
            log.debug("Unreadable heavy query cache entry {}:{}, computing it again", hqcType, entryKey, e);
            return Optional.empty();
        }
    }

    private <T> void store(T value, String entryKey, String hqcType, HeavyQueryCacheConfig config, long duration) {
        if (value == null || duration < config.getMinCallableDurationMillis()) {
            return;
        }
        try {
            byte[] json = mapper.writeValueAsBytes(value);
            if (json.length > config.getMaxBlobSizeKb() * 1024) {
                log.debug("Heavy query cache entry {}:{} of {} bytes is too big to keep", hqcType, entryKey, json.length);
                return;
            }
            long now = System.currentTimeMillis();
            long id = idGetterSupplier.get().nextId(ID_TYPE);
            dao.save(new HeavyQueryCacheDao.Entry(id, hqcType, entryKey, json, now, now + config.expiryFor(duration)));
        } catch (Exception e) {
            log.warn("Failed to store heavy query cache entry {}:{}: {}", hqcType, entryKey, e.getMessage());
            log.debug("Failed to store heavy query cache entry {}:{}", hqcType, entryKey, e);
        }
    }

    private static <T> T call(Callable<T> callable, String hqcType) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new HeavyQueryCacheException("Failed to compute heavy query cache value of type " + hqcType, e);
        }
    }
}
