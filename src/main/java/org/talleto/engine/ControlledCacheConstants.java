/*
 * Holds the string values matched against controlled-cache request headers and response modes,
 * plus the query-parameter name used to pass the SHA-1.
 */
package org.talleto.engine;

/**
 * Constants for controlled cache features.
 */
public interface ControlledCacheConstants {
    String JFROG_CONTROLLED_CACHE_VALIDATE_VALUE = "validate";
    String JFROG_CONTROLLED_CACHE_DOWNLOAD_VALUE = "download";
    String SHA1_QUERY_PARAM = "key";
    String JFROG_CONTROLLED_CACHE_RESPONSE_STREAM_VALUE = "stream";
    String JFROG_CONTROLLED_CACHE_RESPONSE_REDIRECT_VALUE = "redirect";
}
