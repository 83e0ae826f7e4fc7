package org.talleto.metadata.service.provider;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.module.ModuleInfo;
import org.talleto.api.module.ModuleInfoUtils;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;

/**
 * Module information and version-file queries for the layout based package types (Maven group, Ivy, Go).
 */
@Slf4j
final class MavenGroupUtils {

    private MavenGroupUtils() {
    }

    /**
     * The module of the path, read through the layout of its repository; empty if the repository is unknown or
     * the path does not fit the layout.
     */
    static Optional<ModuleInfo> getModuleInfo(RepoPath repoPath, InternalRepositoryService repositoryService) {
        LocalRepoDescriptor descriptor = repositoryService.localFederatedOrCachedRepoDescriptorByKey(
                repoPath.getRepoKey());
        if (descriptor == null || descriptor.getRepoLayout() == null) {
            return Optional.empty();
        }
        RepoLayout layout = descriptor.getRepoLayout();
        ModuleInfo moduleInfo = ModuleInfoUtils.moduleInfoFromDescriptorPath(repoPath.getPath(), layout);
        if (moduleInfo == null || !moduleInfo.isValid()) {
            moduleInfo = ModuleInfoUtils.moduleInfoFromArtifactPath(repoPath.getPath(), layout);
        }
        if (moduleInfo == null || !moduleInfo.isValid()) {
            log.debug("Path {} does not fit the layout {}", repoPath, layout.getName());
            return Optional.empty();
        }
        return Optional.of(moduleInfo);
    }

    /**
     * The files of an Ivy module version: everything under the folder of its ivy file (e.g.
     * {@code org/module/1.0/} with its {@code jars/}, {@code srcs/} ... folders).
     */
    static Optional<AqlApiItem> getIvyVersionFileQuery(RepoPath ivyRepoPath) {
        RepoPath versionFolder = ivyRepoPath.getParent();
        if (versionFolder == null || StringUtils.isEmpty(versionFolder.getPath())) {
            return Optional.empty();
        }
        String folder = versionFolder.getPath();
        return Optional.of(AqlApiItem.create().filter(AqlBase.and(
                AqlApiItem.repo().equal(ivyRepoPath.getRepoKey()),
                AqlBase.or(AqlApiItem.path().equal(folder), AqlApiItem.path().matches(folder + "/*")))));
    }

    /**
     * The files of a Maven module version: the files beside the pom named after the module and version (e.g.
     * {@code g/a/1.0/a-1.0*}).
     */
    static Optional<AqlApiItem> getPomVersionFileQuery(RepoPath pomRepoPath,
            InternalRepositoryService repositoryService) {
        RepoPath versionFolder = pomRepoPath.getParent();
        if (versionFolder == null || StringUtils.isEmpty(versionFolder.getPath())) {
            return Optional.empty();
        }
        Optional<ModuleInfo> moduleInfo = getModuleInfo(pomRepoPath, repositoryService);
        AqlBase.AndClause<AqlApiItem> criteria = AqlBase.and(
                AqlApiItem.repo().equal(pomRepoPath.getRepoKey()),
                AqlApiItem.path().equal(versionFolder.getPath()));
        moduleInfo.ifPresent(info -> criteria.append(
                AqlApiItem.name().matches(info.getModule() + "-" + info.getBaseRevision() + "*")));
        return Optional.of(AqlApiItem.create().filter(criteria));
    }
}
