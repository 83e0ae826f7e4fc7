/*
 * Converts between access server permissions and the program's repository, build and release
 * bundle ACLs, in both directions. Inbound, toTarget gathers every target's key and patterns into
 * one permission target. toAces turns each user's and group's actions into a bit mask through
 * ACTION_TO_PERMISSION. Outbound, masks become action sets through the same table, and the
 * resource type follows the ACL's class. Patterns are merged inbound and copied to every key
 * outbound. A permission whose repositories had different patterns therefore comes back with the
 * union on each of them.
 */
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

import org.talleto.model.security.AceInfoImpl;
import org.talleto.model.security.BuildAclImpl;
import org.talleto.model.security.BuildPermissionTargetImpl;
import org.talleto.model.security.MutableRepoAclImpl;
import org.talleto.model.security.ReleaseBundleAclImpl;
import org.talleto.model.security.ReleaseBundlePermissionTargetImpl;
import org.talleto.model.security.RepoPermissionTargetImpl;
import org.talleto.security.AceInfo;
import org.talleto.security.Acl;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.security.BuildAcl;
import org.talleto.security.PermissionTarget;
import org.talleto.security.ReleaseBundleAcl;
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

    /**
     * The single table used in both directions; actions missing from it are dropped inbound, and
     * only its actions can be produced outbound.
     */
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
        return new MutableRepoAclImpl(toTarget(permission, new RepoPermissionTargetImpl(permission.getName())),
                toAces(permission), permission.getName());
    }

    /**
     * The build ACL of a build permission.
     */
    public static BuildAcl toArtifactoryBuildAcl(Permission permission) {
        return new BuildAclImpl(toTarget(permission, new BuildPermissionTargetImpl(permission.getName())),
                toAces(permission), permission.getName());
    }

    /**
     * The release bundle ACL of a release bundle permission.
     */
    public static ReleaseBundleAcl toArtifactoryReleaseBundleAcl(Permission permission) {
        return new ReleaseBundleAclImpl(toTarget(permission, new ReleaseBundlePermissionTargetImpl(permission.getName())),
                toAces(permission), permission.getName());
    }

    /**
     * The access server permission of an ACL, owned by the service: one target per repository key with the
     * ACL's patterns, and the actions of each user and group.
     */
    public static Permission aclToAccessPermission(Acl<? extends PermissionTarget> acl, String serviceId) {
        PermissionTarget target = acl.getPermissionTarget();
        Map<String, Permission.Target> targets = new HashMap<>();
        // Only repository-style targets add entries; any other target kind leaves the map empty.
        if (target instanceof RepoPermissionTarget repoTarget) {
            for (String repoKey : repoTarget.getRepoKeys()) {
                // Every key gets the same full include and exclude lists.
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
        // Build is tested before release bundle, and anything else counts as a repository ACL.
        if (acl instanceof BuildAcl) {
            return ResourceType.BUILD;
        }
        if (acl instanceof ReleaseBundleAcl) {
            return ResourceType.RELEASE_BUNDLE;
        }
        return ResourceType.REPO;
    }

    /**
     * Fills the target of the permission's kind with its repository keys and patterns.
     */
    private static <T extends RepoPermissionTargetImpl> T toTarget(Permission permission, T mapped) {
        // Linked sets keep first-seen order and drop duplicates. For example, targets a with
        // include x and b with includes x and y give keys [a, b] and includes [x, y].
        Set<String> repoKeys = new LinkedHashSet<>();
        Set<String> includes = new LinkedHashSet<>();
        Set<String> excludes = new LinkedHashSet<>();
        if (permission.getTargets() != null) {
            permission.getTargets().forEach((repoKey, target) -> {
                repoKeys.add(repoKey);
                // A null target still contributes its key, but no patterns.
                if (target != null) {
                    includes.addAll(orEmpty(target.getIncludePatterns()));
                    excludes.addAll(orEmpty(target.getExcludePatterns()));
                }
            });
        }
        mapped.setRepoKeys(repoKeys);
        mapped.setIncludes(new ArrayList<>(includes));
        mapped.setExcludes(new ArrayList<>(excludes));
        return mapped;
    }

    private static Set<AceInfo> toAces(Permission permission) {
        Set<AceInfo> aces = new LinkedHashSet<>();
        if (permission.getUsers() != null) {
            // Users are added before groups, and each principal carries a flag saying which kind
            // it is.
            permission.getUsers().forEach((user, actions) -> aces.add(new AceInfoImpl(user, false, toMask(actions))));
        }
        if (permission.getGroups() != null) {
            permission.getGroups().forEach((group, actions) -> aces.add(new AceInfoImpl(group, true, toMask(actions))));
        }
        return aces;
    }

    /**
     * ORs the mask of every known action; null or empty input and unknown actions contribute
     * nothing, giving 0.
     */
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
            // An action is included when any of its permission's bits are set, so READ plus DEPLOY
            // in the mask yields those two actions.
            if ((mask & permission.getMask()) != 0) {
                actions.add(action);
            }
        });
        return actions;
    }

    private static <T> Collection<T> orEmpty(Collection<T> values) {
        // Lets null collections from either model be iterated and copied like empty ones.
        return values == null ? List.of() : values;
    }
}
