package org.talleto.metadata.service.provider;

import jakarta.annotation.Nullable;

import org.talleto.fs.FileInfo;
import org.talleto.fs.StatsInfo;
import org.talleto.md.Properties;
import org.talleto.storage.db.event.service.metadata.model.MutableMetadataEntityBOM;

/**
 * Fills part of a package version entity from a lead file and its properties.
 */
@FunctionalInterface
public interface MetadataResolver {

    void resolve(MutableMetadataEntityBOM bom, Properties properties, FileInfo fileInfo,
            @Nullable StatsInfo statsInfo);
}
