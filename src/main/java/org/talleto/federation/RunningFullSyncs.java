/*
 * Record wrapping a single set of repository key strings.
 */
package org.talleto.federation;

import java.util.Set;

public record RunningFullSyncs(Set<String> repoKeys) {}
