package org.talleto.converter;

/**
 * Runs the conversions of stored data and configuration from older versions at start.
 */
public interface ConverterManager {

    /**
     * @return true while a conversion is running
     */
    boolean isConverting();
}
