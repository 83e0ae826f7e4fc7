/*
 * Four strings carried as JSON in multipart upload token extensions.
 */
package org.talleto.mpu;

record TokenExtension(String repoKey, String repoPath, String uploadId, String tempPathKey) {
}
