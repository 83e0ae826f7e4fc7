/*
 * Reads a file query's result row, a map of physical field names to values, through RowValues and
 * turns it into file metadata. Each getter looks up its field when called, so an absent string
 * field reads as null and an absent number or time reads as 0. toFileInfo gathers the path, id,
 * times, users, size and three checksum pairs into a FileInfoImpl with a FileAdditionalInfo.
 */
package org.talleto.aql.result.rows;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.FileInfo;
import org.talleto.model.fs.FileAdditionalInfo;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.repo.RepoPath;

/**
 * A result row of a file query, read as file metadata. Times are epoch milliseconds.
 */
public class FileInfoItemRow {

    /**
     * Shared with subclasses, which read their extra fields from it; the keys are the physical
     * field names that RowValues looks up.
     */
    protected final Map<String, Object> values;

    public FileInfoItemRow(Map<String, Object> values) {
        // Copied into a new map, so later puts into the caller's map do not change this row; the
        // copy keeps the caller's iteration order, which toString shows.
        this.values = new LinkedHashMap<>(values);
    }

    public long getItemId() {
        // An absent id reads as 0, and a numeric string is parsed.
        return RowValues.number(values, AqlPhysicalFieldEnum.itemId);
    }

    public String getRepo() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemRepo);
    }

    /**
     * @return the parent folder path, "." for the repository root
     */
    public String getPath() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemPath);
    }

    public String getName() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemName);
    }

    public RepoPath getRepoPath() {
        // Joins repo, parent path and name: path "." with name "a.jar" gives "a.jar" at the
        // repository root, and path "org/x" gives "org/x/a.jar".
        return RowValues.repoPath(getRepo(), getPath(), getName());
    }

    public long getCreated() {
        return RowValues.time(values, AqlPhysicalFieldEnum.itemCreated);
    }

    public String getCreatedBy() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemCreatedBy);
    }

    public long getModified() {
        return RowValues.time(values, AqlPhysicalFieldEnum.itemModified);
    }

    public String getModifiedBy() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemModifiedBy);
    }

    public long getUpdated() {
        return RowValues.time(values, AqlPhysicalFieldEnum.itemUpdated);
    }

    public long getSize() {
        return RowValues.number(values, AqlPhysicalFieldEnum.itemSize);
    }

    public String getOriginalMd5() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemOriginalMd5);
    }

    public String getActualMd5() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemActualMd5);
    }

    public String getOriginalSha1() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemOriginalSha1);
    }

    public String getActualSha1() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemActualSha1);
    }

    public String getSha2() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemSha2);
    }

    /**
     * @return the row as file metadata
     */
    public FileInfo toFileInfo() {
        // Path and id go in through the constructor; the setters then copy the other fields, with
        // absent times set as 0.
        FileInfoImpl fileInfo = new FileInfoImpl(getRepoPath(), getItemId());
        fileInfo.setSize(getSize());
        fileInfo.setCreated(getCreated());
        fileInfo.setCreatedBy(getCreatedBy());
        fileInfo.setLastModified(getModified());
        fileInfo.setModifiedBy(getModifiedBy());
        fileInfo.setLastUpdated(getUpdated());
        FileAdditionalInfo additionalInfo = new FileAdditionalInfo();
        // One ChecksumInfo per type, each holding the original and the actual value; absent values
        // stay null.
        additionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.sha1, getOriginalSha1(), getActualSha1()));
        additionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.md5, getOriginalMd5(), getActualMd5()));
        // The row has one sha256 value, so it fills both the original and the actual slot.
        additionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.sha256, getSha2(), getSha2()));
        fileInfo.setAdditionalInfo(additionalInfo);
        return fileInfo;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
