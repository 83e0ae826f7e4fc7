/*
 * Writes a log line for each saved repository update, describing which settings changed. After a
 * save, onAfterSave takes only REPO_UPDATE changes and logs each one. The diff comes from
 * RepoConfigDiffUtil.maskedDiff and is serialized to JSON. A separate line is logged when a real
 * repository goes from not blacked out to blacked out. Failures are caught and logged per change,
 * so one bad diff does not stop the rest.
 */
package org.talleto.repo.interceptor.config;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.talleto.async.Async;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.util.DiffEntry;
import org.talleto.util.RepoConfigDiffUtil;
import org.jfrog.common.JsonUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LogUpdateRepoConfigChangeInterceptor implements RepoConfigChangeInterceptor {

    @Override
    @Async
    public void onAfterSave(RepoConfigChanges repoConfigChanges) {
        // Creates and deletes are not logged here.
        List<RepoConfigChange> repoConfigChangesByAction = repoConfigChanges.filterBy(ConfigAction.REPO_UPDATE);

        repoConfigChangesByAction.forEach(this::logRepoConfigChange);
    }

    @VisibleForTesting
    void logRepoConfigChange(RepoConfigChange repoConfigChange) {
        RepoConfig newRepoConfig = repoConfigChange.getNewRepoConfig();
        RepoConfig oldRepoConfig = repoConfigChange.getOldRepoConfig();

        // An update without both configs cannot be diffed, so it is reported and skipped.
        if (newRepoConfig == null || oldRepoConfig == null) {
            log.warn("Illegal repo config change detected. oldRepoChange: '{}', newRepoConfig: '{}'",
                    oldRepoConfig, newRepoConfig);
            return;
        }

        try {
            List<DiffEntry> repoConfigDiffs = RepoConfigDiffUtil.maskedDiff(oldRepoConfig, newRepoConfig);
            // An update with no differences produces no output, not even the blacked-out line.
            if (CollectionUtils.isNotEmpty(repoConfigDiffs)) {
                log.info("Repository '{}' configuration has been updated. Changes: {}", newRepoConfig.getKey(),
                        JsonUtils.getInstance().valueToString(repoConfigDiffs));

                // log specifically if the change is about blacking out a repository
                if (isRepoChangedToBlackedOut(oldRepoConfig, newRepoConfig)) {
                    log.info("Repository '{}' has been blacked out", newRepoConfig.getKey());
                }
            }
        } catch (Exception e) {
            // Any exception from diffing or serialization becomes a warning that includes the
            // stack trace.
            log.warn("Failed to calculate repository '{}' configuration diffs", newRepoConfig.getKey(), e);
        }
    }

    /**
     * Check if the repository is changed from not-blacked-out to blacked-out
     */
    private boolean isRepoChangedToBlackedOut(RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        // Configs that are not RealRepoConfig have no blacked-out flag here, so only real-to-real
        // updates qualify.
        if (oldRepoConfig instanceof RealRepoConfig oldRealRepoConfig &&
                newRepoConfig instanceof RealRepoConfig newRealRepoConfig) {
            // Example: false to true returns true; true to true, or true to false, returns false.
            return !oldRealRepoConfig.getRepoTypeConfig().isBlackedOut()
                    && newRealRepoConfig.getRepoTypeConfig().isBlackedOut();
        }
        return false;
    }
}
