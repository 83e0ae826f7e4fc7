package org.talleto.security.access;

/**
 * Told when {@link AccessService} replaces its sign-in client (e.g. after new credentials), so
 * that clients taken from the old one are dropped.
 */
public interface AccessClientUpdateListener {

    void onClientUpdate();
}
