package org.talleto.storage.db.security.service.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.security.AceInfo;
import org.talleto.security.Acl;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.security.BuildAcl;
import org.talleto.security.BuildPermissionTarget;
import org.talleto.security.PermissionTarget;
import org.talleto.security.ReleaseBundleAcl;
import org.talleto.security.ReleaseBundlePermissionTarget;
import org.talleto.security.RepoAcl;
import org.talleto.security.RepoPermissionTarget;
import org.jfrog.access.common.Action;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.permission.Permission;

/**
 * Maps permissions of the access server to the program's ACLs and back. A permission's targets are the
 * repositories (or build info repositories, or release bundle repositories) it covers, each with include and
 * exclude patterns; its users and groups hold actions, which become the permission masks of the ACL entries.
 * The permission name identifies the ACL at the access server.
 */
public final class AclMapper {

    private static final Map<Action, ArtifactoryPermission> ACTION_TO_PERMISSION = new EnumMap<>(Action.class);

    static {
        ACTION_TO_PERMISSION.put(Action.READ, ArtifactoryPermission.READ);
        ACTION_TO_PERMISSION.put(Action.ANNOTATE, ArtifactoryPermission.ANNOTATE);
        ACTION_TO_PERMISSION.put(Action.DEPLOY, ArtifactoryPermission.DEPLOY);
        ACTION_TO_PERMISSION.put(Action.DELETE, ArtifactoryPermission.DELETE);
        ACTION_TO_PERMISSION.put(Action.MANAGE, ArtifactoryPermission.MANAGE);
        ACTION_TO_PERMISSION.put(Action.MANAGE_XRAY_MD, ArtifactoryPermission.MANAGED_XRAY_META);
        ACTION_TO_PERMISSION.put(Action.DISTRIBUTE, ArtifactoryPermission.DISTRIBUTE);
    }

    private AclMapper() {
    }

    /**
     * The repository ACL of a repository permission.
     */
    public static RepoAcl toArtifactoryRepoAcl(Permission permission) {
        return new MappedRepoAcl(toTarget(permission), toAces(permission), permission.getName());
    }

    /**
     * The build ACL of a build permission.
     */
    public static BuildAcl toArtifactoryBuildAcl(Permission permission) {
        return new MappedBuildAcl(toTarget(permission), toAces(permission), permission.getName());
    }

    /**
     * The release bundle ACL of a release bundle permission.
     */
    public static ReleaseBundleAcl toArtifactoryReleaseBundleAcl(Permission permission) {
        return new MappedReleaseBundleAcl(toTarget(permission), toAces(permission), permission.getName());
    }

    /**
     * The access server permission of an ACL, owned by the service: one target per repository key with the
     * ACL's patterns, and the actions of each user and group.
     */
    public static Permission aclToAccessPermission(Acl<? extends PermissionTarget> acl, String serviceId) {
        PermissionTarget target = acl.getPermissionTarget();
        Map<String, Permission.Target> targets = new HashMap<>();
        if (target instanceof RepoPermissionTarget repoTarget) {
            for (String repoKey : repoTarget.getRepoKeys()) {
                targets.put(repoKey, Permission.Target.builder()
                        .includePatterns(new ArrayList<>(orEmpty(repoTarget.getIncludes())))
                        .excludePatterns(new ArrayList<>(orEmpty(repoTarget.getExcludes())))
                        .build());
            }
        }
        Map<String, Set<Action>> users = new HashMap<>();
        Map<String, Set<Action>> groups = new HashMap<>();
        for (AceInfo ace : orEmpty(acl.getAces())) {
            (ace.isGroup() ? groups : users).put(ace.getPrincipal(), toActions(ace.getMask()));
        }
        return Permission.builder()
                .name(target.getName())
                .displayName(target.getName())
                .resourceType(resourceTypeOf(acl))
                .targets(targets)
                .users(users)
                .groups(groups)
                .serviceId(serviceId)
                .build();
    }

    private static ResourceType resourceTypeOf(Acl<?> acl) {
        if (acl instanceof BuildAcl) {
            return ResourceType.BUILD;
        }
        if (acl instanceof ReleaseBundleAcl) {
            return ResourceType.RELEASE_BUNDLE;
        }
        return ResourceType.REPO;
    }

    private static MappedTarget toTarget(Permission permission) {
        Set<String> repoKeys = new LinkedHashSet<>();
        Set<String> includes = new LinkedHashSet<>();
        Set<String> excludes = new LinkedHashSet<>();
        if (permission.getTargets() != null) {
            permission.getTargets().forEach((repoKey, target) -> {
                repoKeys.add(repoKey);
                if (target != null) {
                    includes.addAll(orEmpty(target.getIncludePatterns()));
                    excludes.addAll(orEmpty(target.getExcludePatterns()));
                }
            });
        }
        return new MappedTarget(permission.getName(), repoKeys, new ArrayList<>(includes), new ArrayList<>(excludes));
    }

    private static Set<AceInfo> toAces(Permission permission) {
        Set<AceInfo> aces = new LinkedHashSet<>();
        if (permission.getUsers() != null) {
            permission.getUsers().forEach((user, actions) -> aces.add(new MappedAce(user, false, toMask(actions))));
        }
        if (permission.getGroups() != null) {
            permission.getGroups().forEach((group, actions) -> aces.add(new MappedAce(group, true, toMask(actions))));
        }
        return aces;
    }

    private static int toMask(Collection<Action> actions) {
        int mask = 0;
        for (Action action : orEmpty(actions)) {
            ArtifactoryPermission permission = ACTION_TO_PERMISSION.get(action);
            if (permission != null) {
                mask |= permission.getMask();
            }
        }
        return mask;
    }

    private static Set<Action> toActions(int mask) {
        Set<Action> actions = EnumSet.noneOf(Action.class);
        ACTION_TO_PERMISSION.forEach((action, permission) -> {
            if ((mask & permission.getMask()) != 0) {
                actions.add(action);
            }
        });
        return actions;
    }

    private static <T> Collection<T> orEmpty(Collection<T> values) {
        return values == null ? List.of() : values;
    }

    private record MappedAce(String principal, boolean group, int mask) implements AceInfo {
        @Override
        public String getPrincipal() {
            return principal;
        }

        @Override
        public boolean isGroup() {
            return group;
        }

        @Override
        public int getMask() {
            return mask;
        }
    }

    private record MappedTarget(String name, Set<String> repoKeys, List<String> includes, List<String> excludes)
            implements BuildPermissionTarget, ReleaseBundlePermissionTarget {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<String> getRepoKeys() {
            return repoKeys;
        }

        @Override
        public List<String> getIncludes() {
            return includes;
        }

        @Override
        public List<String> getExcludes() {
            return excludes;
        }

        @Override
        public String getIncludesPattern() {
            return String.join(",", includes);
        }

        @Override
        public String getExcludesPattern() {
            return String.join(",", excludes);
        }
    }

    private record MappedRepoAcl(MappedTarget target, Set<AceInfo> aces, String accessIdentifier) implements RepoAcl {
        @Override
        public RepoPermissionTarget getPermissionTarget() {
            return target;
        }

        @Override
        public Set<AceInfo> getAces() {
            return aces;
        }

        @Override
        public String getAccessIdentifier() {
            return accessIdentifier;
        }
    }

    private record MappedBuildAcl(MappedTarget target, Set<AceInfo> aces, String accessIdentifier) implements BuildAcl {
        @Override
        public BuildPermissionTarget getPermissionTarget() {
            return target;
        }

        @Override
        public Set<AceInfo> getAces() {
            return aces;
        }

        @Override
        public String getAccessIdentifier() {
            return accessIdentifier;
        }
    }

    private record MappedReleaseBundleAcl(MappedTarget target, Set<AceInfo> aces, String accessIdentifier)
            implements ReleaseBundleAcl {
        @Override
        public ReleaseBundlePermissionTarget getPermissionTarget() {
            return target;
        }

        @Override
        public Set<AceInfo> getAces() {
            return aces;
        }

        @Override
        public String getAccessIdentifier() {
            return accessIdentifier;
        }
    }
}
