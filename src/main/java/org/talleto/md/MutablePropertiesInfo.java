package org.talleto.md;

/**
 * Properties that can be changed.
 */
public interface MutablePropertiesInfo extends PropertiesInfo {

    /**
     * Adds one value to the key.
     *
     * @return true when the value was not there yet
     */
    boolean put(String key, String value);
}
