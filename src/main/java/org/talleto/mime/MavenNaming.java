package org.talleto.mime;

import org.apache.commons.lang3.StringUtils;

/**
 * Naming rules of Maven repository files.
 */
public final class MavenNaming {

    public static final String MAVEN_METADATA_NAME = "maven-metadata.xml";

    private MavenNaming() {
    }

    /**
     * @return true when the last path element is a Maven metadata file
     */
    public static boolean isMavenMetadata(String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }
        String name = StringUtils.substringAfterLast("/" + StringUtils.removeEnd(path, "/"), "/");
        return MAVEN_METADATA_NAME.equals(name);
    }
}
