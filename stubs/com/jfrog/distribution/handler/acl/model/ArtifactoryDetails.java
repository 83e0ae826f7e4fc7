// Stand-in for the outside distribution-handler add-on library: the members this program calls.
package com.jfrog.distribution.handler.acl.model;

/**
 * Identity of the server the add-on runs in. The program only returns it; it reads no member.
 */
public class ArtifactoryDetails {
}
