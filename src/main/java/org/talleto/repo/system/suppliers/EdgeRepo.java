/*
 * Shapes the upload system repository: a generic local repository with the default layout, an
 * accept-all include pattern and blackout switched off. Its property-set references are filled in
 * afterwards from the central descriptor.
 */
package org.talleto.repo.system.suppliers;

import java.util.ArrayList;
import java.util.List;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.model.LocalRepoConfig;

public class EdgeRepo extends SystemRepoBase {

    /**
     * Starts from the base Generic configuration, so the simple-default layout is applied when the
     * descriptor has one.
     */
    @Override
    public LocalRepoConfig buildRepoConfig(CentralConfigDescriptor descriptor, String repoKey) {
        LocalRepoConfig repoConfig = super.buildRepoConfig(descriptor, repoKey);
        repoConfig.getBaseConfig().setDescription("A generic repository for uploads");
        repoConfig.getBaseConfig().setIncludesPattern("**/*");
        // edge repo should be accessible always
        repoConfig.getRepoTypeConfig().setBlackedOut(false);
        return repoConfig;
    }

    /**
     * Runs after buildRepoConfig through createSystemRepoConfig. It replaces any property-set
     * references with the computed list, which may be null.
     */
    @Override
    public void populateReferenceEntities(CentralConfigDescriptor descriptor, LocalRepoConfig repoConfig) {
        repoConfig.getRepoTypeConfig().setPropertySetRefs(getPropertySetRefs(descriptor));
    }

    private List<String> getPropertySetRefs(CentralConfigDescriptor configDescriptor) {
        String defaultPropertySetRef = configDescriptor.getPropertySets().stream()
                .map(PropertySet::getName)
                .filter(propertySetName -> propertySetName.equals("artifactory"))
                .findFirst()
                .orElse(null);

        // When no property set is named artifactory, the references end up null rather than an
        // empty list.
        if (defaultPropertySetRef == null) {
            return null;
        }
        List<String> propertySetRefs = new ArrayList<>();
        propertySetRefs.add(defaultPropertySetRef);
        return propertySetRefs;
    }
}
