package org.talleto.confprop;

import java.util.Properties;

/**
 * Read access to the program's configuration properties.
 */
public interface ConfProps {

    String getProperty(String key);

    Properties getPropertiesCopy();
}
