/*
 * Checks that an item has a property before deleting it, and reports whether it did. Adds values
 * under a key built from the optional property set and the property name. Both operations go
 * through the properties service.
 */
package org.talleto.addon;

import java.util.Arrays;

import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.repo.RepoPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Changes the properties of repository items through the properties service, with their hooks. A property of a
 * property set is stored as {@code <set>.<property>}.
 */
@Component
public class PropertiesAddonImpl implements PropertiesAddon {

    private final PropertiesService propertiesService;

    @Autowired
    public PropertiesAddonImpl(@Lazy PropertiesService propertiesService) {
        this.propertiesService = propertiesService;
    }

    @Override
    public boolean deleteProperty(RepoPath repoPath, String property) {
        // An absent property gives null from the lookup, so nothing is deleted and false is
        // returned.
        if (propertiesService.getProperties(repoPath).get(property) == null) {
            return false;
        }
        propertiesService.deleteProperty(repoPath, property);
        return true;
    }

    @Override
    public void addProperty(RepoPath repoPath, PropertySet propertySet, Property property, String... values) {
        // For example, set "build" with property "number" gives the key "build.number"; with a
        // null set, the key is just "number".
        String key = propertySet == null ? property.getName() : propertySet.getName() + "." + property.getName();
        propertiesService.addProperties(repoPath, key, Arrays.asList(values), false);
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
