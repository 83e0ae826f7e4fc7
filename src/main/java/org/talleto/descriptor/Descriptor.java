package org.talleto.descriptor;

import java.io.Serializable;

/**
 * Marks the parts of the central configuration.
 */
public interface Descriptor extends Serializable {
}
