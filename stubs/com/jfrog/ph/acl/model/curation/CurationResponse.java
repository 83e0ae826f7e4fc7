// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model.curation;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Curation's answer: the packages with their blocked versions.
 */
public record CurationResponse(List<CurationPackageForResponse> blockedPackages) {

    /**
     * For logs, e.g. "[a: 1.0, 1.1; b: 2.0]", or "[]" when nothing is blocked.
     */
    public String debugDescription() {
        if (blockedPackages == null) {
            return "[]";
        }
        return blockedPackages.stream()
                .map(pkg -> pkg.packageName() + ": " + (pkg.versions() == null ? "" : String.join(", ", pkg.versions())))
                .collect(Collectors.joining("; ", "[", "]"));
    }
}
