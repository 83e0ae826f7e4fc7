/*
 * A File whose toString gives only its name without the parent directory, so a child "a.json"
 * under "/tmp" prints as "a.json".
 */
package org.talleto.hqc.service.fullsync;

import jakarta.annotation.Nonnull;

import java.io.File;

public class FullSyncFile extends File {

    public FullSyncFile(File parent, @Nonnull String child) {
        super(parent, child);
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
