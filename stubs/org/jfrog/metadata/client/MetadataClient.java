// Stand-in for the outside metadata server client library and for the metadata server it calls: the
// packages are kept in the process.
package org.jfrog.metadata.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jfrog.metadata.client.model.MetadataPackage;
import org.jfrog.metadata.client.model.MetadataPackageImpl;
import org.jfrog.metadata.client.model.MetadataVersion;
import org.jfrog.metadata.client.model.MetadataVersionRepo;

/**
 * Client of the metadata server.
 */
public class MetadataClient {

    private final Packages packages = new Packages();

    public Packages packages() {
        return packages;
    }

    /**
     * The packages endpoints. In this stand-in the server is an in-process store keyed by package id.
     */
    public static class Packages {
        private final Map<String, MetadataPackageImpl> store = new ConcurrentHashMap<>();

        /**
         * Creates the package, or merges the given versions into the stored one (a version of the same name is
         * replaced).
         */
        public void createOrUpdate(MetadataPackage metadataPackage) {
            store.compute(metadataPackage.getPkgid(), (id, stored) -> {
                MetadataPackageImpl merged = copyOf(metadataPackage);
                if (stored != null) {
                    List<MetadataVersion> versions = new ArrayList<>(stored.getVersions());
                    for (MetadataVersion version : merged.getVersions()) {
                        versions.removeIf(v -> v.getName() != null && v.getName().equals(version.getName()));
                        versions.add(version);
                    }
                    merged.setVersions(versions);
                }
                return merged;
            });
        }

        /**
         * Removes the versions whose repository and lead file are the path; a package left without versions is
         * removed.
         */
        public void deleteByPath(String repoKey, String leadFilePath) {
            store.values().removeIf(pkg -> {
                pkg.getVersions().forEach(v -> v.getRepos().removeIf(r -> repoKey.equals(r.getName())
                        && leadFilePath.equals(r.getLeadFilePath())));
                pkg.getVersions().removeIf(v -> v.getRepos().isEmpty());
                return pkg.getVersions().isEmpty();
            });
        }

        /**
         * Packages with a version in the repository whose name contains the terms (case-insensitive).
         */
        public List<MetadataPackageImpl> search(String repoKey, String searchTerms, String limit) {
            int max = limit == null || limit.isBlank() ? Integer.MAX_VALUE : Integer.parseInt(limit.trim());
            String terms = searchTerms == null ? "" : searchTerms.toLowerCase(Locale.ROOT);
            return store.values().stream()
                    .filter(pkg -> pkg.getName() != null && pkg.getName().toLowerCase(Locale.ROOT).contains(terms))
                    .filter(pkg -> pkg.getVersions().stream().flatMap(v -> v.getRepos().stream())
                            .map(MetadataVersionRepo::getName).anyMatch(repoKey::equals))
                    .limit(max)
                    .toList();
        }

        private static MetadataPackageImpl copyOf(MetadataPackage source) {
            MetadataPackageImpl copy = new MetadataPackageImpl();
            copy.setPkgid(source.getPkgid());
            copy.setName(source.getName());
            copy.setDescription(source.getDescription());
            copy.setPackageType(source.getPackageType());
            copy.setRating(source.getRating());
            copy.setIssuesUrl(source.getIssuesUrl());
            copy.setLicenses(new ArrayList<>(source.getLicenses()));
            copy.setVersions(new ArrayList<>(source.getVersions()));
            copy.setModified(source.getModified());
            return copy;
        }
    }
}
