/*
 * Checks that property name validation accepts a dotted name and a single letter, and throws
 * ValidationException for null, empty, leading digit or underscore, blanks and special characters.
 */
package org.talleto.properties.validation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.talleto.exception.ValidationException;

class PropertyNameValidatorTest {

    @Test
    void namesStartWithALetterAndHoldNoBlanksOrSpecialCharacters() {
        assertDoesNotThrow(() -> PropertyNameValidator.validate("build.name"));
        assertDoesNotThrow(() -> PropertyNameValidator.validate("a"));
        for (String bad : new String[]{null, "", "1st", "_x", "has space", "a=b", "a;b", "a/b", "a§"}) {
            // Each bad name is passed as the assertion message, so a failure names the input that
            // got through.
            assertThrows(ValidationException.class, () -> PropertyNameValidator.validate(bad), bad);
        }
    }
}
