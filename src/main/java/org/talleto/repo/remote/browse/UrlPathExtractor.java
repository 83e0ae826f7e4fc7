package org.talleto.repo.remote.browse;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.Generated;

public final class UrlPathExtractor {
    private static final byte[] AUTH_ACTION = new byte[128];

    private static final int INVALID_AUTHORITY = -1;
    private static final int DELEGATE_TO_URL = -2;

    static {
        // Authority parser actions per ASCII character:
        // 1 - disallowed character (control chars, space, DEL and "\|^`{}<>])
        // 2 - end of authority: /?#
        // 3 - delegate parsing to URL: @[
        // 6 - port separator: :
        for (int i = 0; i <= ' '; i++) {
            AUTH_ACTION[i] = 1;
        }
        AUTH_ACTION['\u007F'] = 1; // ASCII 127 = DEL

        AUTH_ACTION['"'] = 1;
        AUTH_ACTION['\\'] = 1;
        AUTH_ACTION['|'] = 1;
        AUTH_ACTION['^'] = 1;
        AUTH_ACTION['`'] = 1;
        AUTH_ACTION['{'] = 1;
        AUTH_ACTION['}'] = 1;

        AUTH_ACTION['<'] = 1;
        AUTH_ACTION['>'] = 1;
        AUTH_ACTION[']'] = 1;

        AUTH_ACTION['/'] = 2;
        AUTH_ACTION['?'] = 2;
        AUTH_ACTION['#'] = 2;

        AUTH_ACTION['@'] = 3;
        AUTH_ACTION['['] = 3;

        AUTH_ACTION[':'] = 6;
    }

    @Generated
    private UrlPathExtractor() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Extracts the path from an absolute URL.
     *
     * If URL does not have a path components, returns <code>null</code>. If the URL is missing authority component,
     * the parsing is done using {@link URL}.
     *
     * The behavior of this method is equivalent to passing the input string to the {@link URL#URL(String)} constructor,
     * and returning the value from {@link URL#getPath()}}.
     *
     * @param absoluteUrl the absolute url to parse.
     * @return the url path, or <code>null</code> if there is none.
     */
    static String extractPath(String absoluteUrl) {
        int authStart = authorityStart(absoluteUrl);
        if (authStart < 0) {
            return parseWithUrl(absoluteUrl);
        }
        final int len = absoluteUrl.length();
        int pathStart = findPathStart(absoluteUrl, authStart, len);
        if (pathStart == INVALID_AUTHORITY) {
            return null;
        } else if (pathStart == DELEGATE_TO_URL) {
            return parseWithUrl(absoluteUrl);
        } else {
            return pathComponent(absoluteUrl, pathStart, len);
        }
    }

    private static int authorityStart(String absoluteUrl) {
        if (absoluteUrl.startsWith("http://")) {
            return 7;
        } else if (absoluteUrl.startsWith("https://")) {
            return 8;
        }
        int schemeEnd = absoluteUrl.indexOf("://");
        return schemeEnd < 0 ? -1 : schemeEnd + 3;
    }

    private static int findPathStart(String absoluteUrl, int authStart, int len) {
        int portColon = -1;
        for (int i = authStart; i < len; ++i) {
            char c = absoluteUrl.charAt(i);
            if (c < 128) {
                int action = AUTH_ACTION[c];
                switch (action) {
                    default:
                        if (portColon >= 0) {
                            return DELEGATE_TO_URL;
                        }
                        portColon = i;
                        break;

                    case 0:
                        break;

                    case 1:
                        // disallowed character, unless a userinfo part follows
                        return userinfoFollows(absoluteUrl, i + 1, len)
                                ? DELEGATE_TO_URL
                                : INVALID_AUTHORITY;

                    case 2:
                        return portColon < 0 || isValidPort(absoluteUrl, portColon + 1, i)
                                ? i
                                : INVALID_AUTHORITY;

                    case 3:
                        return DELEGATE_TO_URL;
                }
            }
        }
        return portColon < 0 || isValidPort(absoluteUrl, portColon + 1, len)
                ? len
                : INVALID_AUTHORITY;
    }

    private static String pathComponent(String absoluteUrl, int pathStart, int len) {
        int queryStart = absoluteUrl.indexOf('?', pathStart);
        int fragmentStart = absoluteUrl.indexOf('#', pathStart);
        int pathEnd = len;
        if (queryStart >= 0) {
            pathEnd = Math.min(pathEnd, queryStart);
        }
        if (fragmentStart >= 0) {
            pathEnd = Math.min(pathEnd, fragmentStart);
        }
        return absoluteUrl.substring(pathStart, pathEnd);
    }

    private static boolean userinfoFollows(String absoluteUrl, int from, int len) {
        for (int i = from; i < len; ++i) {
            char c = absoluteUrl.charAt(i);
            if (c == '@') {
                return true;
            } else if (c == '/' || c == '?' || c == '#') {
                return false;
            }
        }
        return false;
    }

    private static String parseWithUrl(String absoluteUrl) {
        try {
            return new URL(absoluteUrl).getPath();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /*
     * Returns true if the given portString represent a valid port number or is
     * empty. If the string is nonempty then it comprises an optional sign
     * followed by digits, and the value represented by the digits must fit into
     * an int.
     */
    private static boolean isValidPort(String s, int start, int end) {
        if (start >= end) {
            return true;
        }

        // Skip leading sign, if present
        int i = start;
        boolean negative = false;
        char first = s.charAt(i);
        if (first == '+' || first == '-') {
            negative = (first == '-');
            i++;
            // If there's nothing else, the string is invalid
            if (i >= end) {
                return false;
            }
        }

        // check digits and store value in 'portValue'
        long portValue = 0;
        for (; i < end; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            portValue = (portValue * 10) + (c - '0');
            // We don't care how much bigger than Integer.MAX_VALUE 'portValue' is
            if (portValue > Integer.MAX_VALUE + 1L) {
                return false;
            }
        }

        if (negative) {
            portValue = -portValue;
        }

        // Valid if it fits in the positive int range, or is -1
        return portValue <= Integer.MAX_VALUE && portValue >= -1L;
    }
}
