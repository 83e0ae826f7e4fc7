package org.talleto.security;

/**
 * The security data of an export or import (users, groups and permissions), as given to the
 * security change interceptors.
 */
public interface SecurityInfo {
}
