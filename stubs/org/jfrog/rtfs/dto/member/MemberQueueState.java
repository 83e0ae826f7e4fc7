// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.member;

/**
 * State of the event queue of a federation member.
 * The program only passes it on; it reads no member of it.
 */
public class MemberQueueState {
}
