// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.properties;

/**
 * Properties of repository items, as the federation service holds them.
 * The program only passes it on; it reads no member of it.
 */
public class Properties {
}
