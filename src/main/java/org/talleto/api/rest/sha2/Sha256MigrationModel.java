package org.talleto.api.rest.sha2;

/**
 * The request that starts a manual SHA-256 migration task. No setting of it is read by this
 * program's code yet.
 */
public class Sha256MigrationModel {
}
