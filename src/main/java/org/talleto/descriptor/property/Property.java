package org.talleto.descriptor.property;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * A property of a property set.
 */
@Data
@NoArgsConstructor
public class Property implements Descriptor {
    private String name;
}
