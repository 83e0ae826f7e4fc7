package org.talleto.repo.virtual;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.repo.VirtualResolverFilter;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.util.PathMatcher;

/**
 * Filters the nested virtual repositories walked for one request: a virtual repository whose
 * include/exclude patterns reject the requested path contributes none of its members.
 */
public class VirtualResolverRequestFilter implements VirtualResolverFilter {

    private final VirtualRepo virtualRepo;
    private final RepoPath repoPath;
    private final InternalRepositoryService repositoryService;
    private final PathTranslator pathTranslator;
    private final CentralConfigService centralConfigService;

    public VirtualResolverRequestFilter(VirtualRepo virtualRepo, RepoPath repoPath,
            InternalRepositoryService repositoryService, PathTranslator pathTranslator,
            CentralConfigService centralConfigService) {
        this.virtualRepo = virtualRepo;
        this.repoPath = repoPath;
        this.repositoryService = repositoryService;
        this.pathTranslator = pathTranslator;
        this.centralConfigService = centralConfigService;
    }

    /**
     * @return true when the virtual repository's include/exclude patterns accept the requested path
     */
    public boolean accepts(VirtualRepoConfig virtualRepoConfig) {
        return matchesPatterns(virtualRepoConfig, repoPath.getPath(), repoPath.isFolder());
    }

    /**
     * @return whether the virtual repository's include/exclude patterns accept the path; a
     * repository without patterns accepts every path
     */
    static boolean matchesPatterns(VirtualRepoConfig virtualRepoConfig, String path, boolean folder) {
        if (virtualRepoConfig == null || virtualRepoConfig.getBaseConfig() == null) {
            return true;
        }
        String includes = virtualRepoConfig.getBaseConfig().getIncludesPattern();
        String excludes = virtualRepoConfig.getBaseConfig().getExcludesPattern();
        return PathMatcher.matches(path, toPatterns(includes), toPatterns(excludes), folder);
    }

    /**
     * @return the comma separated patterns as a list; an empty list for a blank value
     */
    private static List<String> toPatterns(String patterns) {
        if (StringUtils.isBlank(patterns)) {
            return List.of();
        }
        return Arrays.stream(patterns.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).toList();
    }
}
