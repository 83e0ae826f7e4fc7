// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.ifc.model;

import java.util.Locale;

/**
 * Headers that travel with a binary element to the binary store: facts about the download or upload that a
 * provider may use (for example to sign a redirect URL), and checksums calculated before the upload.
 */
public enum BinaryElementHeaders {
    ARTIFACT_NAME,
    ARTIFACT_PATH,
    ARTIFACT_LAST_MODIFIED,
    REPO_PATH_ID,
    REPOSITORY_KEY,
    PROJECT_KEY,
    REPO_TYPE,
    PACKAGE_TYPE,
    CONTENT_TYPE,
    CONTENT_LENGTH,
    USERNAME,
    SUBJECT,
    REDIRECT_GROUP,
    MANUAL_REDIRECT_TYPE,
    SIGN_URL_TYPE,
    SKIP_CONTENT_DISPOSITION,
    ORIGIN_REPOSITORY_KEY,
    ORIGIN_PROJECT_KEY,
    ORIGIN_REPO_TYPE,
    ORIGIN_PACKAGE_TYPE,
    PRE_CALCULATED_FILE_PATH,
    PRE_CALCULATED_SHA1,
    PRE_CALCULATED_SHA256,
    PRE_CALCULATED_MD5,
    PRE_CALCULATED_LENGTH;

    private final String headerName;

    BinaryElementHeaders() {
        this.headerName = "x-binstore-" + name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    public String getHeaderName() {
        return headerName;
    }
}
