package org.talleto.sapi.common;

import java.io.File;

import org.talleto.common.status.MutableStatusHolder;

/**
 * Settings of a system import: data is read from under the base folder.
 */
public class ImportSettings extends BaseSettings {

    public ImportSettings(File baseDir, MutableStatusHolder statusHolder) {
        super(baseDir, statusHolder);
    }
}
