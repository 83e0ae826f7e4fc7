/*
 * The four federation states a repository can report, used by State records.
 */
package org.talleto.federation.model;

public enum RepoStatus {
    SYNCING, FULL_SYNC_RUNNING, DISABLED, OUT_OF_SYNC
}
