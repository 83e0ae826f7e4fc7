package org.talleto.sapi.common;

import java.io.File;

import org.talleto.common.status.MutableStatusHolder;

/**
 * What an import or export works on: the base folder of the exported data and the status holder
 * that collects its messages.
 */
public abstract class BaseSettings {

    private final File baseDir;
    private final MutableStatusHolder statusHolder;

    protected BaseSettings(File baseDir, MutableStatusHolder statusHolder) {
        this.baseDir = baseDir;
        this.statusHolder = statusHolder;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public MutableStatusHolder getStatusHolder() {
        return statusHolder;
    }
}
