// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.migration;

/**
 * Detailed state of the move to the federation service.
 * The program only passes it on; it reads no member of it.
 */
public class MigrationVerboseStatus {
}
