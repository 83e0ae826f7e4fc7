// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.model;

/**
 * The security scan verdict on an artifact, as far as serving it is concerned.
 */
public enum PackageXrayGateStatus {
    NOT_IN_ENTITLEMENT,
    XRAY_DISABLED_FOR_REPO,
    SCAN_IN_PROGRESS,
    BLOCKED,
    APPROVED
}
