/*
 * Holds the header names and event type values that are attached to outgoing package events. The
 * header names follow the CloudEvents attribute names and add a package-type extension. The
 * private constructor stops the class from being instantiated.
 */
package org.talleto.jfbus;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class JfbusConstants {

    // Event header names
    public static final String HEADER_SPEC_VERSION = "specversion";
    public static final String HEADER_ID = "id";
    public static final String HEADER_TYPE = "type";
    public static final String HEADER_SOURCE = "source";
    public static final String HEADER_TIME = "time";
    public static final String HEADER_SUBJECT = "subject";
    public static final String HEADER_CONTENT_TYPE = "datacontenttype";
    public static final String HEADER_DATA_SCHEMA = "dataschema";
    public static final String HEADER_PACKAGE_TYPE = "packagetype";

    // Event type values
    public static final String PACKAGE_CREATED_EVENT_TYPE = "com.jfrog.package.packagecreated";
    /**
     * This type is chosen for any package index event that lacks a create payload.
     */
    public static final String PACKAGE_DELETED_EVENT_TYPE = "com.jfrog.package.packagedeleted";
}
