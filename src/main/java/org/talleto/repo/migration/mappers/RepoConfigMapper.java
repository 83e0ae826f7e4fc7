package org.talleto.repo.migration.mappers;

import java.util.Map;

import org.talleto.repo.RepoDetailsType;

/**
 * Each implementation turns one descriptor type into a serializable field map.
 */
public interface RepoConfigMapper<D> {
    /**
     * Build entity fields map.
     *
     * @param descriptor - repository descriptor
     * @return Map of fields - not only those that require (in theory sub converters may work also on other fields)
     */
    Map<String, Object> map(D descriptor);

    RepoDetailsType getRepoType();
}
