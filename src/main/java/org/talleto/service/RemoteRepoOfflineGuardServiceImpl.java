package org.talleto.service;

import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.aol.AolService;
import org.talleto.common.ConstantValues;
import org.talleto.cron.CronUtils;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineMarkedRepos;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.repo.remote.interceptor.RemoteRepoOutboundHeaderAuditService;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.storage.jobs.RemoteRepoOfflineGuardJob;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Guards remote repos against configured URL substrings and outbound header names. Modes are
 * PFW3_OFF, PFW3_PROBE, PFW3_NEW and PFW3_ALL. State lives in two ConfigsService rows, the
 * triggers config and the marked-repo set, and both are re-read from the DB so HA peers share one
 * view.
 */
@Slf4j
@Service
public class RemoteRepoOfflineGuardServiceImpl implements RemoteRepoOfflineGuardService {

    private TaskService taskService;
    private InternalRepositoryService repositoryService;
    private ConfigsService configsService;
    private RemoteRepoOutboundHeaderAuditService auditService;
    private OnlineMonitorService onlineMonitorService;
    // AddonsManager may be null; HA propagation is skipped then.
    private AddonsManager addonsManager;
    // AolService is optional too; absent ⇒ treat as self-hosted.
    private AolService aolService;
    private MeterRegistry meterRegistry;

    // Cached triggers config; refreshed from the DB whenever a fresh read finds a persisted row.
    private final AtomicReference<RemoteRepoOfflineTriggersConfig> triggers =
            new AtomicReference<>(new RemoteRepoOfflineTriggersConfig());

    /**
     * Guards the markedRepos field. Every reader reassigns it from the DB while holding this lock,
     * so the field is only a scratch copy of the persisted row.
     */
    private final Object markedReposLock = new Object();
    private RemoteRepoOfflineMarkedRepos markedRepos = new RemoteRepoOfflineMarkedRepos();

    // Count of repos that probe mode WOULD offline (whitelisted and already-offline repos
    // excluded). Reset on each evaluate() call, so the gauge reflects the last run, not an
    // accumulating total. Only meaningful in PFW3_PROBE mode.
    private final AtomicInteger probeWouldOfflineCount = new AtomicInteger(0);

    // Meter currently bound to the registry for PFW3_NEW / PFW3_ALL. Reassigned on every mode change.
    private Gauge offlinedReposGauge;

    // PFW3_PROBE-only gauge; distinct name so a "would offline" gauge doesn't survive into
    // offlined-repo semantics when modes are swapped.
    private Gauge probeWouldOfflineGauge;

    @Override
    public void onContextCreated() {
        // Must run first, because effectiveMode below and the init-epoch stamp both read the
        // cached triggers that this fills.
        loadFromDb();
        // Bind the mode-specific meter so the gauge is registered at startup instead of
        // waiting for the first evaluate().
        updateModeSpecificMetrics(effectiveMode(triggers.get()));
        stampInitEpochIfNewModeDefault();
        // Scheduled last, so the first cron run finds the triggers loaded and any PFW3_NEW init
        // epoch already persisted.
        scheduleJob();
        logStartupMode();
    }

    /**
     * Registers the mode-specific Micrometer gauge, removing any prior registration first.
     * Mode dispatch:
     * <ul>
     *   <li>PFW3_ALL / PFW3_NEW → {@code remote.repo.offline.guard.offlined.repos} (marked-repo set size)</li>
     *   <li>PFW3_PROBE → {@code remote.repo.offline.guard.probe.would.offline} (last evaluate cycle count)</li>
     *   <li>PFW3_OFF → no meter</li>
     * </ul>
     *
     * <p><b>Semantics of {@link #probeWouldOfflineCount}:</b> reset to 0 at the start of each
     * {@link #evaluate()} call, then incremented for every repo this run would offline (not yet
     * offline, not whitelisted). The gauge shows the count from the most recent run and does NOT
     * accumulate across runs.</p>
     */
    private void updateModeSpecificMetrics(RemoteRepoOfflineTriggersConfig.Mode mode) {
        // Both meters are removed before one is registered. After a mode swap at most one guard
        // gauge exists, tagged with the current mode.
        if (offlinedReposGauge != null) {
            meterRegistry.remove(offlinedReposGauge);
            offlinedReposGauge = null;
        }
        if (probeWouldOfflineGauge != null) {
            meterRegistry.remove(probeWouldOfflineGauge);
            probeWouldOfflineGauge = null;
        }
        if (mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_PROBE) {
            probeWouldOfflineGauge = Gauge
                    .builder("remote.repo.offline.guard.probe.would.offline", this,
                            srv -> srv.probeWouldOfflineCount.get())
                    .description("Repos that would be offlined in last evaluate() run; meaningful only in PFW3_PROBE mode")
                    .tag("mode", mode.name())
                    .register(meterRegistry);
        } else if (mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_NEW
                || mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_ALL) {
            offlinedReposGauge = Gauge
                    .builder("remote.repo.offline.guard.offlined.repos", this,
                            RemoteRepoOfflineGuardServiceImpl::getOfflinedRepoCount)
                    .description("Number of remote repos currently marked offline by the guard")
                    .tag("mode", mode.name())
                    .register(meterRegistry);
        }
    }

    private void logStartupMode() {
        RemoteRepoOfflineTriggersConfig.Mode mode = triggers.get().getMode();
        log.info("Remote repo offline guard initialized: mode={}", mode);
    }

    /**
     * First-startup mode-NEW timestamp stamp: when no DB row exists, the cached config holds the
     * defaulted value. If {@link RemoteRepoOfflineTriggersConfig.Mode#PFW3_NEW} is active and there's
     * no {@code initEpochMillis} yet, stamp now so evaluate() / isCreateBlocked won't see a null timestamp.
     *
     * <p>Persistence goes straight through {@link ConfigsService} (not {@link #updateTriggers}):
     * {@code updateTriggers} also fires HA propagation and re-runs {@code updateModeSpecificMetrics}.
     * Cache + DB stay in lockstep and the next cron reads a non-null {@code initEpochMillis}.</p>
     */
    private void stampInitEpochIfNewModeDefault() {
        // A persisted row means this is not a first startup. Its init epoch, or the lack of one,
        // is left alone here.
        RemoteRepoOfflineTriggersConfig persisted = configsService.getConfig(
                ConfigsServiceKey.REMOTE_REPO_OFFLINE_TRIGGERS, RemoteRepoOfflineTriggersConfig.class);
        if (persisted != null) {
            return;
        }
        RemoteRepoOfflineTriggersConfig current = triggers.get();
        if (effectiveMode(current) != RemoteRepoOfflineTriggersConfig.Mode.PFW3_NEW
                || current.getInitEpochMillis() != null) {
            return;
        }
        long now = System.currentTimeMillis();
        RemoteRepoOfflineTriggersConfig stamped = normalize(current);
        // Pins the mode explicitly in the row, so later changes to the default-mode constant no
        // longer change it.
        stamped.setMode(RemoteRepoOfflineTriggersConfig.Mode.PFW3_NEW);
        stamped.setInitEpochMillis(now);
        // The same instant serves as both the PFW3_NEW cutoff and the row's update time.
        configsService.addOrUpdateConfig(ConfigsServiceKey.REMOTE_REPO_OFFLINE_TRIGGERS, stamped, now);
        triggers.set(stamped);
        log.debug("Stamped remote repo offline guard init epoch on first startup: {}", now);
    }

    @Override
    public RemoteRepoOfflineTriggersConfig getRemoteRepoOfflineGuardTriggersConfig() {
        return triggers.get();
    }

    @Override
    public void updateTriggers(RemoteRepoOfflineTriggersConfig newTriggers) {
        // Normalize: lowercase substrings + header names, drop blanks.
        // We store a fresh instance so the in-memory config can't be mutated from the outside.
        RemoteRepoOfflineTriggersConfig normalized =
                normalize(newTriggers != null ? newTriggers : new RemoteRepoOfflineTriggersConfig());
        // A caller that omits the timestamp keeps the persisted cutoff. Switching ALL back to NEW
        // therefore reuses an earlier boundary when one was stored.
        if (normalized.getInitEpochMillis() == null) {
            normalized.setInitEpochMillis(readPersistedInitEpochMillis());
        }
        // Fresh PFW3_NEW with no prior timestamp: stamp now so repos created from here on
        // fall inside PFW3_NEW's scope.
        if (normalized.getMode() == RemoteRepoOfflineTriggersConfig.Mode.PFW3_NEW
                && normalized.getInitEpochMillis() == null) {
            normalized.setInitEpochMillis(System.currentTimeMillis());
        }
        // Persisted before the cache is set and before HA propagation, so peers that reload from
        // the DB see the new row.
        configsService.addOrUpdateConfig(ConfigsServiceKey.REMOTE_REPO_OFFLINE_TRIGGERS, normalized,
                System.currentTimeMillis());
        triggers.set(normalized);
        log.debug("Updated remote repo offline triggers: mode={} u={} h={} init={}",
                normalized.getMode(), normalized.getUrlSubstrings(), normalized.getHeaderNames(),
                normalized.getInitEpochMillis());
        // Notify HA peers of the change.
        propagateTriggersChangeIfNeeded();
        // Rebind so the active meter matches the new mode.
        updateModeSpecificMetrics(effectiveMode(normalized));
    }

    @Override
    public void reloadTriggersFromDb() {
        // Used on the receiving side of HA propagation. It does not propagate again, so a peer's
        // change is not echoed back.
        RemoteRepoOfflineTriggersConfig resolved = resolveTriggersFromDbOrSeed();
        triggers.set(resolved);
        log.debug("Reloaded remote repo offline triggers from DB (HA propagation): mode={} u={} h={}",
                resolved.getMode(), resolved.getUrlSubstrings(), resolved.getHeaderNames());
        updateModeSpecificMetrics(effectiveMode(resolved));
    }

    /**
     * Full scan: evaluates every remote repo against the URL + header triggers, offlines
     * matching repos and persists the marked set if it changed. Reads the marked repos
     * from DB to stay consistent with HA peers' writes.
     */
    @Override
    public void evaluate() {
        // Re-read triggers from DB so changes made on other nodes take effect.
        RemoteRepoOfflineTriggersConfig current = readTriggersFromDbOrCached();
        RemoteRepoOfflineTriggersConfig.Mode mode = effectiveMode(current);
        // Returns before touching the marked set or the probe counter, so nothing is read or
        // written in this mode.
        if (mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_OFF) {
            log.debug("Remote repo offline guard skipped (mode=PFW3_OFF).");
            return;
        }
        // These sets are already lowercased by normalize; matchesUrl and matchesHeaders rely on
        // that.
        Set<String> lowerSubs = current.getUrlSubstrings();
        Set<String> lowerHeaders = current.getHeaderNames();
        Set<String> whitelistedKeys = current.getWhitelistedRepoKeys();
        Long initEpochMillis = current.getInitEpochMillis();

        // Re-read marked repos fresh from DB so HA peers' edits aren't clobbered. The lock is
        // held through the whole scan; the set is mutated in place and persisted once at the
        // end if anything changed.
        synchronized (markedReposLock) {
            // Repos are config-updated one by one during the scan, but the marked set is written
            // only once at the end.
            markedRepos = readMarkedReposFromDb();
            // Reset per-cycle counter so the gauge reflects the last evaluate() run.
            probeWouldOfflineCount.set(0);
            boolean dirty = false;
            for (RemoteRepoConfig repo : repositoryService.getRemoteRepoConfigs()) {
                // In PFW3_NEW only repos created at-or-after initEpochMillis participate;
                // a null init timestamp is treated as "no new repos".
                boolean changed = applyTriggerForRepo(repo, lowerSubs, lowerHeaders, whitelistedKeys, mode, initEpochMillis);
                dirty = dirty || changed;
            }
            if (dirty) {
                persistMarkedRepos();
            }
        }
        // The marked-repo set is shared through the DB; no triggers propagation is done here.
    }

    @Override
    public void onRemoteRepoUrlChanged(String repoKey, String newUrl) {
        // Drop outbound headers captured for the previous URL. Offline state and
        // marked-repo membership are untouched.
        if (StringUtils.isBlank(repoKey)) {
            return;
        }
        auditService.remove(repoKey);
        log.debug("Remote repo '{}' URL changed to '{}'; audit headers cleared.", repoKey, newUrl);
    }

    @Override
    public boolean isOfflinedByGuard(String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            return false;
        }
        // Whitelisted repos are never blocked, regardless of marked-set state. The guard
        // shouldn't have marked them in the first place (evaluate skips them), but a stale
        // entry can linger if the admin added the whitelist after the repo was marked.
        if (triggers.get().getWhitelistedRepoKeys().contains(repoKey)) {
            return false;
        }
        synchronized (markedReposLock) {
            // The DB read also refreshes the shared field for later readers.
            markedRepos = readMarkedReposFromDb();
            return markedRepos.getRepoKeys().contains(repoKey);
        }
    }

    @Override
    public boolean isCreateBlocked(String repoKey, String url) {
        // A blank URL is never blocked, in any mode.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        // Re-read DB so a stale cache doesn't drive the block decision.
        RemoteRepoOfflineTriggersConfig current = readTriggersFromDbOrCached();
        RemoteRepoOfflineTriggersConfig.Mode mode = effectiveMode(current);
        if (mode != RemoteRepoOfflineTriggersConfig.Mode.PFW3_NEW
                && mode != RemoteRepoOfflineTriggersConfig.Mode.PFW3_ALL) {
            return false;
        }
        // Whitelisted repos bypass the create-time guard.
        if (!StringUtils.isBlank(repoKey)
                && current.getWhitelistedRepoKeys().contains(repoKey)) {
            return false;
        }
        // At creation only the URL is consulted; header triggers are not checked here.
        return matchesUrl(url, current.getUrlSubstrings());
    }

    @Override
    public boolean isUpdateUrlBlocked(String repoKey, String oldUrl, String newUrl) {
        // Same-URL edits are always allowed; only a URL change is checked.
        if (StringUtils.isBlank(repoKey) || Objects.equals(oldUrl, newUrl)) {
            return false;
        }
        // Inherits isCreateBlocked's rules. PROBE and OFF never block, and a blank new URL is
        // allowed.
        return isCreateBlocked(repoKey, newUrl);
    }

    @Override
    public int getOfflinedRepoCount() {
        // Read the persisted set on demand so the gauge reflects peers' marks (HA).
        return readMarkedReposFromDb().getRepoKeys().size();
    }

    @Override
    public boolean isReonlineBlocked(String repoKey, String newUrl) {
        if (StringUtils.isBlank(repoKey)) {
            return false;
        }
        // Re-read DB so a stale cache doesn't drive the block decision.
        RemoteRepoOfflineTriggersConfig current = readTriggersFromDbOrCached();
        RemoteRepoOfflineTriggersConfig.Mode mode = effectiveMode(current);
        // Probe + Off modes never gate state changes.
        if (mode != RemoteRepoOfflineTriggersConfig.Mode.PFW3_NEW
                && mode != RemoteRepoOfflineTriggersConfig.Mode.PFW3_ALL) {
            return false;
        }
        // Whitelist always wins — whitelisted repo keys are never blocked from going back online.
        if (current.getWhitelistedRepoKeys().contains(repoKey)) {
            return false;
        }
        // Only repos the guard itself marked are eligible for block; a user-initiated
        // pause is never held back.
        synchronized (markedReposLock) {
            markedRepos = readMarkedReposFromDb();
            if (!markedRepos.getRepoKeys().contains(repoKey)) {
                return false;
            }
        }
        // PFW3_NEW scope: only repos created at-or-after initEpochMillis are blocked.
        // PFW3_ALL blocks any matching repo regardless of age.
        if (mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_NEW) {
            // A repo that can't be found by key yields false from isPostInitRepo, so it is not
            // blocked.
            RemoteRepoConfig repo = findRemoteRepo(repoKey);
            if (!isPostInitRepo(repo, current.getInitEpochMillis())) {
                return false;
            }
        }
        // Blocked while either the (new) URL matches a trigger or a captured outbound
        // header still carries a guard-listed name.
        return matchesUrl(newUrl, current.getUrlSubstrings())
                || matchesHeaders(repoKey, current.getHeaderNames());
    }

    /**
     * Evaluate one repo against the resolved triggers + mode. Returns true if the marked
     * set changed, so the caller can decide whether to persist the marked set.
     *
     * <p><b>PFW3_PROBE</b>: dry run. Each hit is logged at {@code WARN} with a {@code [probe]}
     * prefix and counted; the persisted {@code offline} flag and the marked-repo set are both
     * left unchanged.</p>
     */
    private boolean applyTriggerForRepo(RemoteRepoConfig repo, Set<String> lowerSubs,
                                        Set<String> lowerHeaders, Set<String> whitelistedKeys,
                                        RemoteRepoOfflineTriggersConfig.Mode mode,
                                        Long initEpochMillis) {
        String repoKey = repo.getKey();
        String url = repo.getRepoTypeConfig().getUrl();
        boolean whitelisted = whitelistedKeys.contains(repoKey);
        boolean urlBad = matchesUrl(url, lowerSubs);
        boolean headerBad = matchesHeaders(repoKey, lowerHeaders);
        boolean alreadyOffline = repo.getRepoTypeConfig().isOffline();

        if (mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_PROBE) {
            // Dry run: log what we *would* do, change nothing. Whitelisted and
            // already-offline repos are skipped.
            if (!whitelisted && (urlBad || headerBad) && !alreadyOffline) {
                log.warn("[probe] '{}' (u={} h={}, url='{}', headers={}).",
                        repoKey, urlBad, headerBad, url,
                        auditService.getHeaderNames(repoKey));
                probeWouldOfflineCount.incrementAndGet();
            }
            // Always false, so a probe scan never marks the set dirty or persists it.
            return false;
        }
        // A marked repo that is online again was brought back online; its key is dropped.
        boolean unmarked = !alreadyOffline && markedRepos.getRepoKeys().remove(repoKey);

        // PFW3_ALL: always live. PFW3_NEW: live only for repos created at-or-after the
        // persisted initEpochMillis boundary. A null boundary falls through to "excluded".
        boolean inScope = mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_ALL
                || (mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_NEW
                && isPostInitRepo(repo, initEpochMillis));
        if (!inScope) {
            return unmarked;
        }
        // PFW3_NEW: only headers drive automatic offline; the URL substring is checked at
        // create time (isCreateBlocked).
        boolean considerUrlForCron = mode == RemoteRepoOfflineTriggersConfig.Mode.PFW3_ALL;
        boolean shouldOffline = !whitelisted && ((considerUrlForCron && urlBad) || headerBad);
        // Repos already offline, for example paused by a user, are never added to the marked set.
        // isReonlineBlocked therefore never holds them back.
        if (shouldOffline && !alreadyOffline) {
            // The repo config is saved before the key is marked. The monitor is stopped last, and
            // its failure does not undo either step.
            repo.getRepoTypeConfig().setOffline(true);
            repositoryService.updateRepoConfig(repo);
            // Mutates the shared set in place; the caller (evaluate) holds markedReposLock.
            markedRepos.getRepoKeys().add(repoKey);
            stopOnlineMonitor(repoKey);
            log.warn("Remote repo '{}' set offline (mode={}, urlMatch={} headerMatch={}, url='{}').",
                    repoKey, mode, urlBad, headerBad, url);
            return true;
        }
        return unmarked;
    }

    /**
     * Timestamp boundary check: only repos created at-or-after {@code initEpochMillis}
     * are in PFW3_NEW's scope. Missing data on either side (null repo or null timestamp)
     * yields {@code false}.
     */
    private boolean isPostInitRepo(RemoteRepoConfig repo, Long initEpochMillis) {
        // Inclusive bound. With init 1000, a repo created at 1000 is in scope and one created at
        // 999 is not.
        return repo != null && initEpochMillis != null
                && repo.getCreation() >= initEpochMillis;
    }

    /**
     * Resolve the effective mode. An explicit mode in the config wins; when
     * {@code mode == null} we fall back to the deployment-shape default from
     * {@link ConstantValues}.
     */
    private RemoteRepoOfflineTriggersConfig.Mode effectiveMode(RemoteRepoOfflineTriggersConfig cfg) {
        if (cfg.getMode() != null) {
            return cfg.getMode();
        }
        return defaultModeFromConstant();
    }

    /**
     * Read the per-deployment-shape default mode constant. A blank or invalid value falls
     * back to PFW3_PROBE.
     */
    private RemoteRepoOfflineTriggersConfig.Mode defaultModeFromConstant() {
        String cv = selectModeConstant();
        if (StringUtils.isBlank(cv)) {
            return RemoteRepoOfflineTriggersConfig.Mode.PFW3_PROBE;
        }
        try {
            // Accepts any case and surrounding whitespace, so " pfw3_new " resolves to PFW3_NEW.
            // Locale.ROOT keeps the uppercasing independent of the JVM locale.
            return RemoteRepoOfflineTriggersConfig.Mode.valueOf(cv.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warn("Invalid value '{}' — falling back to PFW3_PROBE.", cv);
            return RemoteRepoOfflineTriggersConfig.Mode.PFW3_PROBE;
        }
    }

    /**
     * Picks the SaaS mode constant when {@link AolService#isAol()} reports a SaaS
     * deployment, the self-hosted constant otherwise.
     */
    private String selectModeConstant() {
        // A missing AolService is treated as self-hosted.
        boolean saas = aolService != null && aolService.isAol();
        return saas
                ? ConstantValues.unsupported3pfwSaasUpstreamBlockedMode.getString()
                : ConstantValues.unsupported3pfwShUpstreamBlockedMode.getString();
    }

    private boolean matchesUrl(String url, Set<String> lowerSubs) {
        // With no substrings configured, nothing matches.
        if (StringUtils.isBlank(url) || lowerSubs.isEmpty()) {
            return false;
        }
        // Plain case-insensitive substring test. A URL containing "Mirror" matches the trigger
        // "mirror".
        String lower = url.toLowerCase(Locale.ROOT);
        for (String sub : lowerSubs) {
            if (lower.contains(sub)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesHeaders(String repoKey, Set<String> lowerHeaders) {
        if (lowerHeaders.isEmpty()) {
            return false;
        }
        Set<String> seen = auditService.getHeaderNames(repoKey);
        for (String name : seen) {
            // Captured names are lowercased here, because trigger names were stored lowercased by
            // normalize.
            if (name != null && lowerHeaders.contains(name.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the online monitor for an offlined repo; failures are logged, not thrown.
     */
    private void stopOnlineMonitor(String repoKey) {
        if (onlineMonitorService == null) {
            return;
        }
        try {
            // Exceptions are swallowed so one monitor failure doesn't abort the evaluate() scan.
            onlineMonitorService.stopMonitorForRepo(repoKey);
        } catch (Exception e) {
            log.warn("Failed to stop online monitor for offlined repo '{}'", repoKey, e);
        }
    }

    /**
     * Exact-key lookup via {@link InternalRepositoryService#getRemoteRepoConfigByKey}; the
     * caller treats a null result as "not in scope".
     */
    private RemoteRepoConfig findRemoteRepo(String repoKey) {
        return repositoryService.getRemoteRepoConfigByKey(repoKey);
    }

    private static Set<String> lowercased(Set<String> source) {
        if (source == null || source.isEmpty()) {
            // The empty result is immutable while a non-empty result is a HashSet. Callers must
            // not add to URL or header sets.
            return Set.of();
        }
        Set<String> out = new HashSet<>(source.size());
        for (String s : source) {
            if (StringUtils.isNotBlank(s)) {
                out.add(s.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private void loadFromDb() {
        // Triggers are set before the marked set; neither read depends on the other.
        triggers.set(resolveTriggersFromDbOrSeed());
        synchronized (markedReposLock) {
            markedRepos = readMarkedReposFromDb();
        }
    }

    /**
     * Returns the persisted row (normalized) if present; otherwise seeds an in-memory
     * default whose mode comes from the {@link ConstantValues} mode constants, without
     * writing it to the DB.
     */
    private RemoteRepoOfflineTriggersConfig resolveTriggersFromDbOrSeed() {
        RemoteRepoOfflineTriggersConfig fromDb = configsService.getConfig(
                ConfigsServiceKey.REMOTE_REPO_OFFLINE_TRIGGERS, RemoteRepoOfflineTriggersConfig.class);
        if (fromDb != null) {
            return normalize(fromDb);
        }
        // First-run seed. Note: init epoch is intentionally left null here; a PFW3_NEW
        // timestamp is stamped and persisted in onContextCreated.
        RemoteRepoOfflineTriggersConfig seeded = normalize(new RemoteRepoOfflineTriggersConfig());
        // The seed is never written. Until a row is persisted, every resolve recomputes the mode
        // from the current constant.
        seeded.setMode(defaultModeFromConstant());
        return seeded;
    }

    /**
     * Returns a fresh, normalized read from DB when the row exists and updates the cache
     * with it, so evaluate() and the admission checks use the same view. Falls back to the
     * cached {@link #triggers} only when the row is missing.
     */
    private RemoteRepoOfflineTriggersConfig readTriggersFromDbOrCached() {
        RemoteRepoOfflineTriggersConfig fromDb = configsService.getConfig(
                ConfigsServiceKey.REMOTE_REPO_OFFLINE_TRIGGERS, RemoteRepoOfflineTriggersConfig.class);
        if (fromDb != null) {
            RemoteRepoOfflineTriggersConfig normalized = normalize(fromDb);
            // A side effect that keeps the cache in step with the DB for readers such as
            // isOfflinedByGuard.
            triggers.set(normalized);
            return normalized;
        }
        return triggers.get();
    }

    /**
     * Copy {@code source} into a fresh instance with lowercased URL substrings and header
     * names and blank entries dropped, so the caller's object is never mutated.
     */
    private static RemoteRepoOfflineTriggersConfig normalize(RemoteRepoOfflineTriggersConfig source) {
        RemoteRepoOfflineTriggersConfig out = new RemoteRepoOfflineTriggersConfig();
        // The mode may stay null here; effectiveMode resolves it later.
        out.setMode(source.getMode());
        out.setUrlSubstrings(lowercased(source.getUrlSubstrings()));
        out.setHeaderNames(lowercased(source.getHeaderNames()));
        // Whitelist keeps its case (repo keys are case-sensitive); only blanks are dropped.
        out.setWhitelistedRepoKeys(copyTrimmed(source.getWhitelistedRepoKeys()));
        // Preserve init epoch across the copy so the PFW3_NEW cutoff isn't lost.
        out.setInitEpochMillis(source.getInitEpochMillis());
        return out;
    }

    private Long readPersistedInitEpochMillis() {
        RemoteRepoOfflineTriggersConfig persisted = configsService.getConfig(
                ConfigsServiceKey.REMOTE_REPO_OFFLINE_TRIGGERS, RemoteRepoOfflineTriggersConfig.class);
        // Null when no row exists, letting updateTriggers stamp a fresh epoch for PFW3_NEW.
        return persisted != null ? persisted.getInitEpochMillis() : null;
    }

    private static Set<String> copyTrimmed(Set<String> source) {
        if (source == null || source.isEmpty()) {
            // Unlike lowercased, an empty input still yields a mutable set.
            return new HashSet<>();
        }
        Set<String> out = new HashSet<>(source.size());
        for (String s : source) {
            if (StringUtils.isNotBlank(s)) {
                out.add(s);
            }
        }
        return out;
    }

    private RemoteRepoOfflineMarkedRepos readMarkedReposFromDb() {
        RemoteRepoOfflineMarkedRepos fromDb = configsService.getConfig(
                ConfigsServiceKey.REMOTE_REPO_OFFLINE_MARKED_REPOS, RemoteRepoOfflineMarkedRepos.class);
        // A missing row reads as empty. Nothing is written until a scan actually marks a repo.
        return fromDb != null ? fromDb : new RemoteRepoOfflineMarkedRepos();
    }

    private void persistMarkedRepos() {
        // Replaces the whole row with this node's set, which was read fresh at the start of the
        // scan.
        configsService.addOrUpdateConfig(ConfigsServiceKey.REMOTE_REPO_OFFLINE_MARKED_REPOS,
                markedRepos, System.currentTimeMillis());
    }

    /**
     * Notifies HA peers of a triggers change. No-op without an {@link AddonsManager} or
     * when HA is not enabled.
     */
    private void propagateTriggersChangeIfNeeded() {
        if (addonsManager == null) {
            return;
        }
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        // Without HA enabled the change stays local, and peers only see it via their own DB
        // re-reads.
        if (haAddon.isHaEnabled()) {
            haAddon.propagateRemoteRepoOfflineTriggersChange();
        }
    }

    private void scheduleJob() {
        String cron = ConstantValues.remoteRepoOfflineGuardCron.getString();
        // With no valid cron, evaluate() never runs on a schedule. The create, update and
        // re-online checks still apply.
        if (StringUtils.isBlank(cron) || !CronUtils.isValid(cron)) {
            log.warn("Remote repo offline guard job disabled, cron '{}' is blank or invalid.", cron);
            return;
        }
        log.debug("Scheduling remote repo offline guard with cron '{}'.", cron);
        taskService.startTask(TaskUtils.createCronTask(RemoteRepoOfflineGuardJob.class, cron,
                "Remote Repo Offline Guard"), false);
    }

    @VisibleForTesting
    void setMarkedReposForTest(RemoteRepoOfflineMarkedRepos markedRepos) {
        synchronized (markedReposLock) {
            this.markedRepos = markedRepos;
        }
    }

    @VisibleForTesting
    void setTriggersForTest(RemoteRepoOfflineTriggersConfig newTriggers) {
        // Normalized exactly as in production, so tests see lowercased triggers.
        this.triggers.set(normalize(newTriggers != null ? newTriggers : new RemoteRepoOfflineTriggersConfig()));
    }

    @Autowired
    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }

    @Autowired
    public void setRepositoryService(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Autowired
    public void setConfigsService(ConfigsService configsService) {
        this.configsService = configsService;
    }

    @Autowired
    public void setAuditService(RemoteRepoOutboundHeaderAuditService auditService) {
        this.auditService = auditService;
    }

    @Autowired
    public void setOnlineMonitorService(OnlineMonitorService onlineMonitorService) {
        this.onlineMonitorService = onlineMonitorService;
    }

    @Autowired
    public void setAddonsManager(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Autowired
    public void setAolService(AolService aolService) {
        this.aolService = aolService;
    }

    @Autowired
    public void setMeterRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }
}
