package org.talleto.factory;

import org.talleto.fs.MutableFileInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.security.MutableRepoPermissionTarget;
import org.talleto.security.RepoPermissionTarget;

/**
 * Creates the program's mutable information objects.
 */
public interface InfoFactory {

    /**
     * A new, not yet stored file at the path.
     */
    MutableFileInfo createFileInfo(RepoPath repoPath);

    /**
     * New, empty item properties.
     */
    Properties createProperties();

    /**
     * A changeable copy of the permission target.
     */
    MutableRepoPermissionTarget copyRepoPermissionTarget(RepoPermissionTarget permissionTarget);
}
