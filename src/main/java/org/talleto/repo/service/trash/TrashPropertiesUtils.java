/*
 * Removes the trash markers (deletion time and deleting user) from a repository path and what lies
 * below it, so the item no longer carries trash metadata.
 */
package org.talleto.repo.service.trash;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.properties.PropertiesService;
import org.talleto.repo.RepoPath;

@UtilityClass
@Slf4j
public class TrashPropertiesUtils {

    public static void cleanupTrashProperties(@NonNull PropertiesService propertiesService, @NonNull RepoPath repoPath) {
        log.debug("Cleaning up trash properties from: {}", repoPath);
        // remove all trash properties from the path
        propertiesService.deletePropertyRecursively(repoPath, "trash.time", false);
        propertiesService.deletePropertyRecursively(repoPath, "trash.deletedBy", false);
    }

}
