/*
 * Enumerates kinds of central configuration change; each kind decides through isChanged whether
 * the old and new descriptors differ.
 */
package org.talleto.ph;

import org.apache.commons.lang3.StringUtils;
import org.talleto.descriptor.config.CentralConfigDescriptor;

public enum PackageConfigChangeType {

    BASE_URL {
        @Override
        boolean isChanged(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor) {
            // With no old descriptor this is false; a null old base with a new base of "  " is
            // false, while "a" changed to null is true.
            return oldDescriptor != null
                    && ((oldDescriptor.getUrlBase() != null && !oldDescriptor.getUrlBase().equals(newDescriptor.getUrlBase()))
                    || (oldDescriptor.getUrlBase() == null && StringUtils.isNotBlank(newDescriptor.getUrlBase())));
        }
    };

    abstract boolean isChanged(CentralConfigDescriptor newDescriptor, CentralConfigDescriptor oldDescriptor);

}
