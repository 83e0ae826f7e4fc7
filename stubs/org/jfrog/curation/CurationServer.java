// Stand-in for the curation server, which judges package versions against the policies of a curation
// namespace and is told of the packages that curated repositories cache: in-process, state kept in memory.
package org.jfrog.curation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jfrog.ph.acl.model.curation.CurationPackageForRequest;
import com.jfrog.ph.acl.model.curation.CurationPackageForResponse;
import com.jfrog.ph.acl.model.curation.CurationRequest;
import com.jfrog.ph.acl.model.curation.CurationResponse;
import com.jfrog.ph.acl.model.curation.CurationVersionForRequest;

public class CurationServer {

    private final Map<String, Set<String>> blockedVersions = new ConcurrentHashMap<>();
    private final List<String> cachedPackages = new CopyOnWriteArrayList<>();

    /**
     * The server's policy side: blocks the versions of a package of the type in the namespace.
     */
    public void block(String namespace, Object packageType, String packageName, Collection<String> versions) {
        blockedVersions.computeIfAbsent(key(namespace, packageType, packageName), k -> ConcurrentHashMap.newKeySet())
                .addAll(versions);
    }

    /**
     * The verdict: per requested package, the requested versions that the namespace's policies block.
     */
    public CurationResponse filterBlockedVersions(String namespace, CurationRequest request) {
        List<CurationPackageForResponse> blocked = new ArrayList<>();
        for (CurationPackageForRequest pkg : request.packages()) {
            Set<String> policy = blockedVersions.getOrDefault(key(namespace, request.packageType(), pkg.packageName()),
                    Set.of());
            List<String> versions = pkg.versions().stream().map(CurationVersionForRequest::version)
                    .filter(policy::contains).toList();
            if (!versions.isEmpty()) {
                blocked.add(new CurationPackageForResponse(pkg.packageName(), versions));
            }
        }
        return new CurationResponse(blocked);
    }

    /**
     * Records that a curated repository of the namespace cached the package file.
     */
    public void packageCached(String namespace, String repoKey, String path) {
        cachedPackages.add(namespace + "/" + repoKey + "/" + path);
    }

    private static String key(String namespace, Object packageType, String packageName) {
        return namespace + "|" + packageType + "|" + packageName;
    }
}
