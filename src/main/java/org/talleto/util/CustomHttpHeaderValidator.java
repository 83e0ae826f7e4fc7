package org.talleto.util;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.talleto.repo.remote.CustomHttpHeader;

/**
 * Checks the custom headers a remote repository sends upstream: each needs a valid header name
 * (an HTTP token), a value without line breaks, a name not given twice, and not one of the headers
 * the HTTP client itself manages.
 */
public final class CustomHttpHeaderValidator {

    /**
     * The token characters of RFC 9110.
     */
    private static final Pattern HEADER_NAME = Pattern.compile("^[!#$%&'*+\\-.^_`|~0-9A-Za-z]+$");
    private static final Set<String> RESERVED_HEADERS = Set.of("host", "content-length", "transfer-encoding",
            "connection", "upgrade", "te", "trailer", "keep-alive", "proxy-connection");

    private CustomHttpHeaderValidator() {
    }

    /**
     * @throws IllegalArgumentException naming the first invalid header
     */
    public static void validate(List<CustomHttpHeader> headers) {
        if (headers == null) {
            return;
        }
        Set<String> seen = new HashSet<>();
        for (CustomHttpHeader header : headers) {
            if (header == null) {
                throw new IllegalArgumentException("Invalid custom HTTP header: empty entry");
            }
            String name = header.getName();
            if (StringUtils.isBlank(name) || !HEADER_NAME.matcher(name).matches()) {
                throw new IllegalArgumentException("Invalid custom HTTP header name: '" + name + "'");
            }
            String lowerName = name.toLowerCase(Locale.ROOT);
            if (RESERVED_HEADERS.contains(lowerName)) {
                throw new IllegalArgumentException("The HTTP header '" + name + "' cannot be set as a custom header");
            }
            if (!seen.add(lowerName)) {
                throw new IllegalArgumentException("The custom HTTP header '" + name + "' is given more than once");
            }
            String value = header.getValue();
            if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0) {
                throw new IllegalArgumentException("Invalid value of the custom HTTP header '" + name + "'");
            }
        }
    }
}
