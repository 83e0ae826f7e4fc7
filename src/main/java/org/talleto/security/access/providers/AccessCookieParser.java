/*
 * Turns the cookie JSON in an Access login result into a servlet Cookie. Jackson cannot create a
 * Cookie directly because Cookie has no no-argument constructor. A problem handler, registered
 * once on the shared mapper, reads the JSON into the InternalCookie record and copies its fields
 * onto a new Cookie.
 */
package org.talleto.security.access.providers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

/**
 * Parses the cookie JSON returned by Access into a servlet {@link Cookie}.
 */
@UtilityClass
final class AccessCookieParser {
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Jackson calls handleMissingInstantiator when it finds no way to create a Cookie, and
        // that is where the record-based conversion takes over.
        mapper.addHandler(new DeserializationProblemHandler() {
            @Override
            public Cookie handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass,
                                                    ValueInstantiator valueInsta, JsonParser p, String msg)
                    throws IOException {
                InternalCookie internalCookie = p.readValueAs(InternalCookie.class);
                Cookie parsedCookie = new Cookie(internalCookie.name(), internalCookie.value());
                parsedCookie.setHttpOnly(internalCookie.httpOnly);
                parsedCookie.setPath(internalCookie.path);
                parsedCookie.setSecure(internalCookie.secure);
                parsedCookie.setMaxAge(internalCookie.maxAge);
                // A missing domain becomes an empty string instead of null.
                parsedCookie.setDomain(Optional.ofNullable(internalCookie.domain).orElse(""));
                parsedCookie.setComment(internalCookie.comment);
                return parsedCookie;
            }
        });
    }

    @SneakyThrows
    public static Cookie parse(String cookieJson) {
        // Null or blank input gives null, which the internal provider wraps in Optional.
        if (cookieJson == null || cookieJson.isBlank()) {
            return null;
        }
        // Parse errors are rethrown unchecked through @SneakyThrows.
        return mapper.readValue(cookieJson, Cookie.class);
    }

    /**
     * Unknown JSON properties are ignored, so extra fields from Access do not fail the parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private record InternalCookie(String name, String value, int version, String comment, String domain, int maxAge,
                                  String path, boolean secure, boolean httpOnly) {
    }
}
