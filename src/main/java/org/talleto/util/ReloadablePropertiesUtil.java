/*
 * Maps a string to the enum constant whose getString() matches it exactly, with case counting.
 */
package org.talleto.util;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.common.platform.StringBasedEnum;

@UtilityClass
public final class ReloadablePropertiesUtil {

    public static <T extends Enum<T> & StringBasedEnum> T getEnumValue(Class<T> enumType, String value) {
        // A null, empty or whitespace-only value gives null instead of an error.
        if (StringUtils.isBlank(value)) {
            return null;
        }

        T[] enumValues = enumType.getEnumConstants();
        for (T enumValue : enumValues) {
            if (enumValue.getString().equals(value)) {
                return enumValue;
            }
        }

        // Any non-blank value that matches no constant fails here, and the message names the enum
        // and the value.
        throw new IllegalArgumentException("No enum value " + enumType.getCanonicalName() + "." + value);
    }
}
