/*
 * Reports whether a resource carries a Content-Encoding header; only RemoteRepoResource instances
 * are inspected, and anything else, including null, counts as not encoded.
 */
package org.talleto.util;

import jakarta.annotation.Nullable;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.talleto.fs.RepoResource;
import org.talleto.resource.RemoteRepoResource;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class RepoResourceUtils {

    public static boolean isContentEncoded(@Nullable RepoResource remoteResource) {
        // Assume the content is NOT encoded if we can't check
        boolean encodedCoding = false;
        if (remoteResource instanceof RemoteRepoResource) {
            Header[] allHeaders = ((RemoteRepoResource)remoteResource).getAllHeaders();
            if (allHeaders != null) {
                // Only the header name is matched, exactly and case-sensitively, so any value,
                // even identity, makes this true, while "content-encoding" in lower case does not.
                encodedCoding = Arrays.stream(allHeaders)
                        .map(NameValuePair::getName)
                        .anyMatch(headerName -> "Content-Encoding".equals(headerName));
            }
        }
        return encodedCoding;
    }
}
