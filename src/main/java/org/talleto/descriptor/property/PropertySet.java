package org.talleto.descriptor.property;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * A named set of properties of the central configuration that repositories may refer to.
 */
@Data
@NoArgsConstructor
public class PropertySet implements Descriptor {
    private String name;
    private List<Property> properties = new ArrayList<>();
}
