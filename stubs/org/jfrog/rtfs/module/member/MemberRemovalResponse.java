// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.module.member;

/**
 * Answer of the federation service to the removal of a member.
 * The program only passes it on; it reads no member of it.
 */
public class MemberRemovalResponse {
}
