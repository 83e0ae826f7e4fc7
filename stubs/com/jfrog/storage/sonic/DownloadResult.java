// Stand-in for the outside parallel download library: the members this program calls.
package com.jfrog.storage.sonic;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;

/**
 * A finished parallel download: the file on disk with its size and checksums, and the address of the server
 * it came from. Closing it deletes the file.
 */
public class DownloadResult implements Closeable {

    private final File file;
    private final long size;
    private final String sha1;
    private final String sha256;
    private final String md5;
    private final String remoteIp;

    public DownloadResult(File file, long size, String sha1, String sha256, String md5, String remoteIp) {
        this.file = file;
        this.size = size;
        this.sha1 = sha1;
        this.sha256 = sha256;
        this.md5 = md5;
        this.remoteIp = remoteIp;
    }

    public File getFile() {
        return file;
    }

    public long getSize() {
        return size;
    }

    public String getSha1() {
        return sha1;
    }

    public String getSha256() {
        return sha256;
    }

    public String getMd5() {
        return md5;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    @Override
    public void close() {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (Exception e) {
            file.deleteOnExit();
        }
    }
}
