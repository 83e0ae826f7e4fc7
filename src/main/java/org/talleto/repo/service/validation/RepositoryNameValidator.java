package org.talleto.repo.service.validation;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Rules for repository keys. Each check throws {@link IllegalArgumentException} when the key breaks
 * its rule and returns normally otherwise.
 */
final class RepositoryNameValidator {

    private static final int MAX_KEY_LENGTH = 64;
    private static final int MAX_REMOTE_KEY_LENGTH = MAX_KEY_LENGTH - 6;

    /**
     * Keys that are path segments of the server's own web and REST addresses.
     */
    private static final Set<String> RESERVED_NAMES = Set.of("api", "ui", "list", "webapp", "repo", "static",
            "favicon.ico", "artifactory", "router", "access", "mc");

    /**
     * Prefixes kept for repositories the server creates itself.
     */
    private static final Set<String> BLACKLISTED_PREFIXES = Set.of("jfrog-", "artifactory-");

    /**
     * Key names that cannot be used as path segments.
     */
    private static final Set<String> FORBIDDEN_NAMES = Set.of(".", "..", "&", "%");

    private static final String FORBIDDEN_CHARACTERS = "/\\:|?*\"<>,;+#%&=`'";

    private RepositoryNameValidator() {
    }

    static void isReservedName(String repoKey) {
        if (repoKey != null && RESERVED_NAMES.contains(repoKey.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Repository key '" + repoKey + "' is reserved");
        }
    }

    static void isBlacklistedPrefix(String repoKey) {
        if (repoKey == null) {
            return;
        }
        String lower = repoKey.toLowerCase(Locale.ROOT);
        for (String prefix : BLACKLISTED_PREFIXES) {
            if (lower.startsWith(prefix)) {
                throw new IllegalArgumentException("Repository key '" + repoKey + "' starts with the reserved prefix '" + prefix + "'");
            }
        }
    }

    static void isKeyBlank(String repoKey) {
        if (StringUtils.isBlank(repoKey)) {
            throw new IllegalArgumentException("Repository key cannot be blank");
        }
    }

    /**
     * @param repoType the repository type ("local", "remote", "virtual", ...); remote keys are 6
     *                 characters shorter because their cache repository adds "-cache"
     */
    static void isMaxLengthExceed(String repoKey, String repoType) {
        int max = "remote".equalsIgnoreCase(repoType) ? MAX_REMOTE_KEY_LENGTH : MAX_KEY_LENGTH;
        if (repoKey != null && repoKey.length() > max) {
            throw new IllegalArgumentException("Repository key '" + repoKey + "' is longer than " + max + " characters");
        }
    }

    static void isForbiddenName(String repoKey) {
        if (repoKey != null && FORBIDDEN_NAMES.contains(repoKey)) {
            throw new IllegalArgumentException("Repository key '" + repoKey + "' is not allowed");
        }
    }

    static void isForbiddenCharacter(String repoKey) {
        if (repoKey == null) {
            return;
        }
        for (char c : repoKey.toCharArray()) {
            if (Character.isWhitespace(c) || Character.isISOControl(c) || FORBIDDEN_CHARACTERS.indexOf(c) >= 0) {
                throw new IllegalArgumentException("Repository key '" + repoKey + "' contains the forbidden character '" + c + "'");
            }
        }
    }
}
