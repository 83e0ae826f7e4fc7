package org.talleto.api.rest.distribution.bundle.models;

/**
 * The release bundle that a release bundle interceptor is told about. The interceptors of this
 * program only pass it on.
 */
public class ReleaseBundleModel {
}
