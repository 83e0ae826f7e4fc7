// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.member;

/**
 * Federation configuration of a repository, as the federation service holds it.
 * The program only passes it on; it reads no member of it.
 */
public class FederatedConfigInfo {
}
