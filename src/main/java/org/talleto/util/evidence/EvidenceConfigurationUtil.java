package org.talleto.util.evidence;

import org.talleto.repo.RepoPath;

/**
 * Whether evidence (signed statements stored in ".evidence" folders next to the items they are
 * about) is kept by this server. Evidence is part of the core feature set here, so it always is.
 */
public final class EvidenceConfigurationUtil {

    private EvidenceConfigurationUtil() {
    }

    public static final String EVIDENCE_FOLDER = ".evidence";

    public static boolean isEvidenceEnabled() {
        return true;
    }

    /**
     * True for an evidence folder or anything inside one: a path element is ".evidence".
     */
    public static boolean isEvidencePath(RepoPath repoPath) {
        if (repoPath == null || repoPath.getPath() == null) {
            return false;
        }
        for (String element : repoPath.getPath().split("/")) {
            if (EVIDENCE_FOLDER.equals(element)) {
                return true;
            }
        }
        return false;
    }
}
