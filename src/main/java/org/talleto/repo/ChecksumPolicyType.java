package org.talleto.repo;

/**
 * What a remote repository does with the checksums of an artifact it fetches.
 */
public enum ChecksumPolicyType {
    /** generate the checksums when the remote has none, fail on a mismatch */
    GEN_IF_ABSENT,
    /** fail when the remote checksums are missing or do not match */
    FAIL,
    /** ignore the remote checksums and generate them */
    IGNORE_AND_GENERATE,
    /** pass the remote checksums through unchecked */
    PASS_THRU;

    /**
     * @return the policy of that name (case ignored), or null when none has it
     */
    public static ChecksumPolicyType fromString(String name) {
        for (ChecksumPolicyType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
