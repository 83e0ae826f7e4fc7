/*
 * Checks a property name against one regex: an ASCII letter first, then any characters except
 * whitespace and the listed symbols, so "a.b" passes and "1a" or "a b" fails; a null or
 * non-matching name raises ValidationException.
 */
package org.talleto.properties.validation;

import java.util.regex.Pattern;

import org.talleto.exception.ValidationException;

public final class PropertyNameValidator {

    /**
     * Pattern.quote wraps the symbols in \Q...\E, so inside the character class each one is taken
     * literally.
     */
    private static final String ESCAPED_SPECIAL_CHARS = Pattern.quote(")(}{][*+^$\\/~`!@#%&<>;=,±§");
    private static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z][^\\s" + ESCAPED_SPECIAL_CHARS + "]*$");


    public static void validate(String name) throws ValidationException {

        if (name == null || !NAME_PATTERN.matcher(name).matches()) {
            throw new ValidationException(
                    "Name must begin with a letter, cannot contain a whitespace, and cannot contain the following special characters: )(}{][*+^$\\/~`!@#%&<>;=,±§.");
        }
    }

    private PropertyNameValidator() {
        // utility class
    }
}
