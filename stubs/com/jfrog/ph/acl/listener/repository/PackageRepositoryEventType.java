// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.repository;

/**
 * Kinds of whole-repository event.
 */
public enum PackageRepositoryEventType {
    REPO_IMPORT
}
