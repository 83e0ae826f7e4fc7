/*
 * Builds the program's file, properties and permission target objects as the concrete model
 * classes. The constructor publishes the instance through the static holder, so code outside the
 * beans can reach it once this component exists.
 */
package org.talleto.factory;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.springframework.stereotype.Component;
import org.talleto.fs.MutableFileInfo;
import org.talleto.md.Properties;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.model.security.RepoPermissionTargetImpl;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.RepoPath;
import org.talleto.security.MutableRepoPermissionTarget;
import org.talleto.security.RepoPermissionTarget;

/**
 * The program's information factory; it binds itself to {@link InfoFactoryHolder} when the program creates
 * it.
 */
@Component
public class InfoFactoryImpl implements InfoFactory {

    /**
     * The holder is bound while this component is being created; until then, the holder's get
     * fails.
     */
    public InfoFactoryImpl() {
        InfoFactoryHolder.set(this);
    }

    @Override
    public MutableFileInfo createFileInfo(RepoPath repoPath) {
        return new FileInfoImpl(repoPath);
    }

    @Override
    public Properties createProperties() {
        return new PropertiesImpl();
    }

    @Override
    public MutableRepoPermissionTarget copyRepoPermissionTarget(RepoPermissionTarget permissionTarget) {
        // The copy gets new collections for repo keys, includes and excludes, so adding to or
        // removing from them does not touch the source's collections. The LinkedHashSet keeps the
        // repo keys in the source's iteration order.
        RepoPermissionTargetImpl copy = new RepoPermissionTargetImpl(permissionTarget.getName());
        copy.setRepoKeys(new LinkedHashSet<>(permissionTarget.getRepoKeys()));
        copy.setIncludes(new ArrayList<>(permissionTarget.getIncludes()));
        copy.setExcludes(new ArrayList<>(permissionTarget.getExcludes()));
        return copy;
    }
}
