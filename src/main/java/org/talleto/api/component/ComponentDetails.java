package org.talleto.api.component;

/**
 * Details of the package (component) that a repository path belongs to. No member is read by the
 * server core yet.
 */
public class ComponentDetails {
}
