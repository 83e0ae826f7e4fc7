/*
 * Static checks for file-list paging inputs: a creation-time cursor must parse as an ISO-8601
 * instant, and a page size must lie within 1 to MAX_PAGE_SIZE.
 */
package org.talleto.federation;

import java.time.Instant;
import java.time.format.DateTimeParseException;

public final class FileListPaginationLimits {

    public static final int MAX_PAGE_SIZE = 200_000;

    public static final String INVALID_PAGE_SIZE_MESSAGE =
            "Invalid \"pageSize\" parameter: must be between 1 and " + MAX_PAGE_SIZE + " inclusive.";

    public static final String INVALID_CREATED_PARAMETER_MESSAGE =
            "Invalid \"created\" parameter: must be a valid ISO-8601 date-time (parsed relative to UTC).";

    private FileListPaginationLimits() {}

    public static void validateCreatedCursor(String createdCursor) {
        try {
            // The parsed value is discarded; only a parse failure matters, and it becomes an
            // IllegalArgumentException.
            Instant.parse(createdCursor);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(INVALID_CREATED_PARAMETER_MESSAGE);
        }
    }

    public static void validatePageSize(int pageSize) {
        // Both bounds are inclusive: 0 and 200001 fail, while 1 and 200000 pass.
        if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException(INVALID_PAGE_SIZE_MESSAGE);
        }
    }

}
