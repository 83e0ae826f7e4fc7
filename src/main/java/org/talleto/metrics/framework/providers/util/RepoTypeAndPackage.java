/*
 * Immutable pair of a repository type and a package type string.
 */
package org.talleto.metrics.framework.providers.util;

public record RepoTypeAndPackage(String repoType, String packageType) {
}
