package org.talleto.io.checksum;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.talleto.checksum.ChecksumType;

/**
 * Computes checksums of streams.
 */
public final class ChecksumUtils {

    private ChecksumUtils() {
    }

    /**
     * Reads the stream to its end (it is not closed) and returns its lower-case hex sha1.
     */
    public static String calculateSha1(InputStream in) {
        return calculate(in, ChecksumType.sha1);
    }

    /**
     * Reads the stream to its end (it is not closed) and returns its lower-case hex sha256.
     */
    public static String calculateSha2(InputStream in) {
        return calculate(in, ChecksumType.sha256);
    }

    private static String calculate(InputStream in, ChecksumType type) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(type.alg());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No " + type.alg() + " digest in this JVM", e);
        }
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to compute " + type + " checksum", e);
        }
        return Hex.encodeHexString(digest.digest());
    }
}
