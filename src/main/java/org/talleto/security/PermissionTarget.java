package org.talleto.security;

/**
 * What a permission covers, by its unique name.
 */
public interface PermissionTarget {

    String getName();
}
