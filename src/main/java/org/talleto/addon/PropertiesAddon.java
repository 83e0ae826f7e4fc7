package org.talleto.addon;

import org.talleto.common.addon.Addon;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.repo.RepoPath;

/**
 * Adds and removes properties of repository items.
 */
public interface PropertiesAddon extends Addon {

    /**
     * Removes the property with all its values from the item.
     *
     * @return true if the item had the property
     */
    boolean deleteProperty(RepoPath repoPath, String property);

    /**
     * Adds the values to the property of the item.
     *
     * @param propertySet the property set that holds the property; null for a free property
     */
    void addProperty(RepoPath repoPath, PropertySet propertySet, Property property, String... values);
}
