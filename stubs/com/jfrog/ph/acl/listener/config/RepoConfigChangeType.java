// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.listener.config;

/**
 * Repository settings whose change is reported with a repository update.
 */
public enum RepoConfigChangeType {
    REMOTE_URL,
    TERRAFORM_BACKEND_ENCRYPT_STATE
}
