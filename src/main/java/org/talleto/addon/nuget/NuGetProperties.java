package org.talleto.addon.nuget;

import java.util.Locale;

/**
 * The NuGet package fields that are kept as properties of the package file.
 */
public enum NuGetProperties {
    Id,
    Version,
    Description,
    Summary,
    Tags,
    Digest;

    private static final String NUGET_PREFIX = "nuget.";

    /**
     * @return the name of the item property, for example "nuget.id"
     */
    public String nodePropertyName() {
        return NUGET_PREFIX + name().toLowerCase(Locale.ROOT);
    }
}
