package org.talleto.addon.release.bundle.exception;

/**
 * The artifacts of a release bundle could not be checked.
 */
public class ReleaseBundleArtifactValidationException extends Exception {
}
