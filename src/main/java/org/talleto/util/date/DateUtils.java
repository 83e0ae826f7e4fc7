package org.talleto.util.date;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date formats of the server's messages.
 */
public final class DateUtils {

    private static final DateTimeFormatter BUILD_DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneId.systemDefault());

    private DateUtils() {
    }

    /**
     * The time (epoch milliseconds) in the ISO-like form of build dates, e.g.
     * "2024-05-01T13:45:10.123+0200", in the server's time zone.
     */
    public static String formatBuildDate(long epochMillis) {
        return BUILD_DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis));
    }
}
