/*
 * Resolves Spring property names from the home's system config first, then from a copy of its
 * Artifactory properties, and finally from defaults built once from every ConstantValues constant.
 */
package org.talleto.spring;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;

import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.springframework.core.env.PropertySource;

public class ArtifactoryPropertySource extends PropertySource<ArtifactoryHome> {
    /**
     * Keyed by property name; if two constants share a name, the later one in values() order
     * overwrites the earlier.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>(ConstantValues.values().length);
    static {
        for (ConstantValues constant : ConstantValues.values()) {
            DEFAULTS.put(constant.getPropertyName(), constant.getDefValue());
        }
    }

    public ArtifactoryPropertySource(String name, ArtifactoryHome source) {
        super(name, source);
    }

    @Override
    public Object getProperty(@Nonnull String name) {
        Object value = source.getSysConfig().get(name, null);
        if (value != null) {
            return value;
        }
        value = source.getArtifactoryProperties().getPropertiesCopy().getProperty(name);
        if (value != null && !value.equals("null")) {
            // A literal "null" value falls through to the default
            return value;
        }
        return DEFAULTS.get(name);
    }
}
