// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

/**
 * Runs the package handler's background services by name.
 */
public interface PackageJobController {

    void run(String serviceName);
}
