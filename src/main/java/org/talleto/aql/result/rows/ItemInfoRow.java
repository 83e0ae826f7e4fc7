/*
 * Wraps an item query row, or a row built field by field through put, and converts it to folder or
 * file metadata. Fields are read through RowValues, so a row filled with put reads back under the
 * same field names. The item type decides the conversion: a folder gets only its path, id, times
 * and users, and any other row goes through FileInfoItemRow.
 */
package org.talleto.aql.result.rows;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.fs.ItemInfo;
import org.talleto.model.fs.FolderInfoImpl;
import org.talleto.repo.RepoPath;

/**
 * A result row of an item query (file or folder) with one property per row; also built by hand to
 * describe an item that is about to be written.
 */
public class ItemInfoRow {

    /**
     * Keyed by physical field name, in insertion order, which toString shows.
     */
    private final Map<String, Object> values;

    public ItemInfoRow() {
        this.values = new LinkedHashMap<>();
    }

    public ItemInfoRow(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /**
     * Sets one field of the row.
     */
    public void put(AqlPhysicalFieldEnum field, Object value) {
        // Keys by the field's name, the same key RowValues reads, and replaces any earlier value
        // of that field.
        values.put(field.getName(), value);
    }

    public RepoPath getRepoPath() {
        return RowValues.repoPath(RowValues.string(values, AqlPhysicalFieldEnum.itemRepo),
                RowValues.string(values, AqlPhysicalFieldEnum.itemPath),
                RowValues.string(values, AqlPhysicalFieldEnum.itemName));
    }

    public String getPropKey() {
        return RowValues.string(values, AqlPhysicalFieldEnum.propertyKey);
    }

    public String getPropVal() {
        return RowValues.string(values, AqlPhysicalFieldEnum.propertyValue);
    }

    private boolean isFolder() {
        // The type may be the enum itself or its signature as text, so both forms are checked; an
        // absent type is not a folder, so such a row converts as a file.
        Object type = RowValues.raw(values, AqlPhysicalFieldEnum.itemType);
        if (type instanceof AqlItemTypeEnum typeEnum) {
            return typeEnum == AqlItemTypeEnum.folder;
        }
        return type != null && AqlItemTypeEnum.folder.signature.equals(type.toString());
    }

    /**
     * @return the row as file or folder metadata
     */
    public ItemInfo toItemInfo() {
        if (isFolder()) {
            FolderInfoImpl folderInfo = new FolderInfoImpl(getRepoPath(), RowValues.number(values, AqlPhysicalFieldEnum.itemId));
            folderInfo.setCreated(RowValues.time(values, AqlPhysicalFieldEnum.itemCreated));
            folderInfo.setCreatedBy(RowValues.string(values, AqlPhysicalFieldEnum.itemCreatedBy));
            folderInfo.setLastModified(RowValues.time(values, AqlPhysicalFieldEnum.itemModified));
            folderInfo.setModifiedBy(RowValues.string(values, AqlPhysicalFieldEnum.itemModifiedBy));
            folderInfo.setLastUpdated(RowValues.time(values, AqlPhysicalFieldEnum.itemUpdated));
            return folderInfo;
        }
        // A file hands the whole row to FileInfoItemRow, which copies it again and adds size and
        // checksums.
        return new FileInfoItemRow(values).toFileInfo();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
