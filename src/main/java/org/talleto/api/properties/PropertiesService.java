package org.talleto.api.properties;

import java.util.Collection;

import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;

/**
 * The properties of stored items. Changes run the property hooks (before/after property create and
 * delete) unless made as internal attributes.
 */
public interface PropertiesService {

    /**
     * @return the item's properties; empty when it has none
     */
    Properties getProperties(RepoPath repoPath);

    /**
     * Replaces all properties of the item.
     *
     * @param isInternalAttribute whether the change is an internal one that skips the property hooks
     */
    void setProperties(RepoPath repoPath, Properties properties, boolean isInternalAttribute);

    /**
     * Adds values to a property of the item.
     */
    void addProperties(RepoPath repoPath, String key, Collection<String> values, boolean isInternalAttribute);

    /**
     * Deletes a property (all its values) of the item.
     */
    void deleteProperty(RepoPath repoPath, String key);

    /**
     * Deletes some values of a property of the item.
     */
    void removePropertyValues(RepoPath repoPath, String key, Collection<String> values, boolean isInternalAttribute);

    /**
     * Deletes a property of the item and of every item below it.
     *
     * @param isInternalAttribute whether the change is an internal one that skips the property hooks
     */
    void deletePropertyRecursively(RepoPath repoPath, String key, boolean isInternalAttribute);
}
