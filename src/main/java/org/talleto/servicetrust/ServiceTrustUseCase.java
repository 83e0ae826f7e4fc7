/*
 * Named service-trust use cases, each holding regular expressions that scope or route paths are
 * tested against. matches removes the internal scope prefix and succeeds if any pattern matches
 * the whole remaining path. Several constants share a name and differ only in their patterns and
 * what they accept.
 */
package org.talleto.servicetrust;

import java.util.List;
import java.util.regex.Pattern;

import lombok.Data;

@Data
public class ServiceTrustUseCase {

    /**
     * Shares the name artifactory-cold with ARTIFACTORY_COLD_WITH_NAMESPACE below. This one
     * accepts only the bare path, while that one needs a non-empty segment after the slash, e.g.
     * artifactory-cold/ns.
     */
    public static final ServiceTrustUseCase ARTIFACTORY_COLD = new ServiceTrustUseCase(
            "artifactory-cold",
            List.of("^artifactory-cold$"),
            ServiceTrust.ONE_WAY
    );

    public static final ServiceTrustUseCase ARTIFACTORY_COLD_WITH_NAMESPACE = new ServiceTrustUseCase(
            "artifactory-cold",
            List.of("^artifactory-cold/.+$"),
            ServiceTrust.ONE_WAY
    );
    public static final ServiceTrustUseCase DISTRIBUTION = new ServiceTrustUseCase(
            "distribution",
            List.of("^distribution$", "^distribute/.*", "^distribution/.*"),
            ServiceTrust.ONE_WAY
    );

    public static final ServiceTrustUseCase FEDERATED_REPO = new ServiceTrustUseCase(
            "federated-repo",
            List.of("^federated-repo/.*:[xw]$", "^federated-repo/\\*$", "artifact:\\*:r"),
            ServiceTrust.ONE_WAY
    );

    public static final ServiceTrustUseCase FEDERATED_REPO_READ = new ServiceTrustUseCase(
            "federated-repo",
            List.of("^federated-repo/r$","^federated-repo/.*:r$"),
            ServiceTrust.ONE_WAY
    );

    private final String name;

    private final List<Pattern> patterns;

    private final ServiceTrust trust;

    ServiceTrustUseCase(String name, List<String> patterns, ServiceTrust trust) {
        this.name = name;
        this.patterns = patterns.stream().map(Pattern::compile).toList();
        this.trust = trust;
    }

    public boolean matches(String explicitUseCasePath) {
        // replace removes every occurrence of internal:, not just a leading one; e.g.
        // internal:distribution becomes distribution and matches ^distribution$.
        // matcher().matches() needs a whole-string match, so unanchored patterns behave as
        // anchored.
        String p = explicitUseCasePath.replace(ServiceTrustService.INTERNAL_SCOPE_PREFIX, "");
        return patterns.stream().anyMatch(pattern -> pattern.matcher(p).matches());
    }
}
