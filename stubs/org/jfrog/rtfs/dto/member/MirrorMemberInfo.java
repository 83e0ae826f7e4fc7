// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.member;

/**
 * Status report of a mirror member of a federation.
 * The program only passes it on; it reads no member of it.
 */
public class MirrorMemberInfo {
}
