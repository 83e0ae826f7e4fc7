// Stand-in for the outside common-utilities library: the members this program calls.
package org.jfrog.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jfrog.common.archive.ArchiveType;

/**
 * Writes folders to archives with commons-compress.
 */
public final class ArchiveUtils {

    private ArchiveUtils() {
    }

    /**
     * Archives the content of the folder into the file.
     *
     * @param recursive true to include sub-folders, false for the folder's files only
     */
    public static void archive(File sourceDirectory, File archiveFile, boolean recursive, ArchiveType archiveType)
            throws IOException {
        Path root = sourceDirectory.toPath();
        List<Path> files;
        try (Stream<Path> walk = recursive ? Files.walk(root) : Files.list(root)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(archiveFile.toPath()));
             ArchiveOutputStream<? extends ArchiveEntry> archive = open(out, archiveType)) {
            for (Path file : files) {
                String entryName = root.relativize(file).toString().replace(File.separatorChar, '/');
                addEntry(archive, file, entryName);
            }
            archive.finish();
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends ArchiveEntry> void addEntry(ArchiveOutputStream<E> archive, Path file, String name)
            throws IOException {
        E entry = archive.createArchiveEntry(file, name);
        archive.putArchiveEntry(entry);
        Files.copy(file, archive);
        archive.closeArchiveEntry();
    }

    private static ArchiveOutputStream<? extends ArchiveEntry> open(OutputStream out, ArchiveType type)
            throws IOException {
        return switch (type) {
            case ZIP -> new ZipArchiveOutputStream(out);
            case TAR -> longNames(new TarArchiveOutputStream(out));
            case TAR_GZ, TGZ -> longNames(new TarArchiveOutputStream(new GzipCompressorOutputStream(out)));
        };
    }

    private static TarArchiveOutputStream longNames(TarArchiveOutputStream tar) {
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
        return tar;
    }
}
