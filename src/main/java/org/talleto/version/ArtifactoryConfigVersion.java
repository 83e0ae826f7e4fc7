package org.talleto.version;

/**
 * Versions of the central configuration's schema, oldest first. Repository settings moved out of
 * the central configuration after {@link #v321}; this program starts from that schema.
 */
public enum ArtifactoryConfigVersion {
    v321;

    /**
     * The version to compare (this schema version itself).
     */
    public ArtifactoryConfigVersion getVersion() {
        return this;
    }

    /**
     * True when this schema version is older than the other.
     */
    public boolean before(ArtifactoryConfigVersion other) {
        return ordinal() < other.ordinal();
    }
}
