// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.ifc;

/**
 * The kind of signed URL a download is redirected to; DIRECT goes straight to the storage provider.
 */
public enum RedirectType {
    DIRECT
}
