package org.talleto.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A single attribute change with its old and new value.
 */
@AllArgsConstructor
@Getter
@ToString
public class DiffEntry {
    /**
     * No checks are made; the fields hold exactly what the constructor receives.
     */
    private final String attributeName;
    private final Object oldValue;
    private final Object newValue;
}
