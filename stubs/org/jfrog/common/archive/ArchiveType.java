// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common.archive;

/**
 * Archive formats; the value is the file extension.
 */
public enum ArchiveType {
    ZIP("zip"),
    TAR("tar"),
    TAR_GZ("tar.gz"),
    TGZ("tgz");

    private final String value;

    ArchiveType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
