// Stand-in for the outside security-scanner client library: the members this program calls.
package org.jfrog.xray.client;

/**
 * Client of the security scanner. The program only hands it on; it calls no member of it.
 */
public interface XrayClient {
}
