// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.sync;

/**
 * One page of the file list of a federated repository.
 * The program only passes it on; it reads no member of it.
 */
public class FileListPageResponse {
}
