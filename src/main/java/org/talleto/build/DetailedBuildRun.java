package org.talleto.build;

/**
 * A build run together with the full build information stored for it.
 */
public interface DetailedBuildRun {
}
