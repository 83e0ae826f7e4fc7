// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.config;

/**
 * Told about saved configuration changes: global ones and per-repository ones.
 */
public interface PackageConfigChangedEventListener {

    void onGlobalConfigChange(PackageConfigChangedEventType packageConfigChangedEventType);

    void onRepoConfigChange(PackageRepoConfigListenerContext context);
}
