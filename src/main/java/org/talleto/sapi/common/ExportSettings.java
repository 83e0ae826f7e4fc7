package org.talleto.sapi.common;

import java.io.File;

import org.talleto.common.status.MutableStatusHolder;

/**
 * Settings of a system export: data is written under the base folder.
 */
public class ExportSettings extends BaseSettings {

    public ExportSettings(File baseDir, MutableStatusHolder statusHolder) {
        super(baseDir, statusHolder);
    }
}
