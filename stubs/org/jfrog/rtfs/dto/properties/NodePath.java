// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.properties;

/**
 * Path of a repository item, as the federation service names it.
 * The program only passes it on; it reads no member of it.
 */
public class NodePath {
}
