// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.multitenant;

/**
 * Tells the client libraries which tenant the current work is for.
 */
public interface TenantContextProvider {

    boolean isEnabled();

    String getTenantId();
}
