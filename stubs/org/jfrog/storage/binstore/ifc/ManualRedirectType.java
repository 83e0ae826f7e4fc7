// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.ifc;

/**
 * How a download redirect was asked for by the client; DEFAULT when it was not asked for.
 */
public enum ManualRedirectType {
    DEFAULT
}
