package org.talleto.fs;

/**
 * Item metadata that is being built or changed.
 */
public interface MutableItemInfo extends ItemInfo {

    void setCreated(long created);

    void setLastModified(long lastModified);

    void setCreatedBy(String createdBy);

    void setModifiedBy(String modifiedBy);
}
