package org.talleto.storage;

/**
 * A binary of a file in the trash repository, kept for garbage collection.
 */
public class TrashCleanupCandidate {

    private final String sha1;
    private final String sha256;
    private final long length;

    public TrashCleanupCandidate(String sha1, String sha256, long length) {
        this.sha1 = sha1;
        this.sha256 = sha256;
        this.length = length;
    }

    public String getSha1() {
        return sha1;
    }

    public String getSha256() {
        return sha256;
    }

    /**
     * @return the binary's length in bytes
     */
    public long getLength() {
        return length;
    }
}
