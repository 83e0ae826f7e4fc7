// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.tenant.snapshot;

/**
 * State of a move of the federation data of this server.
 * The program only passes it on; it reads no member of it.
 */
public class TenantMoveStatus {
}
