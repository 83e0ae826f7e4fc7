// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.virtual.resolution;

import com.google.common.collect.SetMultimap;
import java.io.InputStream;
import java.util.Map;

/**
 * An upload asked for by the package handler: where to, the content, its checksums and length,
 * the client's headers and the properties to set on the stored file.
 */
public interface PackageUploadContext {

    String getRepoKey();

    String getPath();

    InputStream getContent();

    /**
     * True when the server, not a user, produced the content.
     */
    boolean isSystemGenerated();

    Map<String, String> getRequestHeaders();

    String getSha1();

    String getSha256();

    String getMd5();

    boolean isSkipPackageUsageTrack();

    /**
     * Zero or less when unknown.
     */
    long getContentLength();

    SetMultimap<String, String> getAttributes();
}
