package org.talleto.aql;

import java.util.Date;
import java.util.function.Function;

import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.ItemInfo;
import org.talleto.model.fs.FileAdditionalInfo;
import org.talleto.model.fs.FileInfoImpl;
import org.talleto.model.fs.FolderInfoImpl;
import org.talleto.repo.RepoPath;

/**
 * Conversions of query rows to the storage model.
 */
public final class AqlConverts {

    /**
     * An item row as file or folder metadata.
     */
    public static final Function<AqlItem, ItemInfo> toItemInfo = AqlConverts::itemInfo;

    private AqlConverts() {
    }

    private static ItemInfo itemInfo(AqlItem row) {
        RepoPath repoPath = AqlUtils.fromAql(row);
        if (row.getType() == AqlItemTypeEnum.folder) {
            FolderInfoImpl folderInfo = new FolderInfoImpl(repoPath, row.getNodeId());
            folderInfo.setCreated(millis(row.getCreated()));
            folderInfo.setCreatedBy(row.getCreatedBy());
            folderInfo.setLastModified(millis(row.getModified()));
            folderInfo.setModifiedBy(row.getModifiedBy());
            folderInfo.setLastUpdated(millis(row.getUpdated()));
            return folderInfo;
        }
        FileInfoImpl fileInfo = new FileInfoImpl(repoPath, row.getNodeId());
        fileInfo.setSize(row.getSize());
        fileInfo.setCreated(millis(row.getCreated()));
        fileInfo.setCreatedBy(row.getCreatedBy());
        fileInfo.setLastModified(millis(row.getModified()));
        fileInfo.setModifiedBy(row.getModifiedBy());
        fileInfo.setLastUpdated(millis(row.getUpdated()));
        FileAdditionalInfo additionalInfo = new FileAdditionalInfo();
        additionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.sha1, row.getOriginalSha1(), row.getActualSha1()));
        additionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.md5, row.getOriginalMd5(), row.getActualMd5()));
        additionalInfo.addChecksumInfo(new ChecksumInfo(ChecksumType.sha256, row.getSha2(), row.getSha2()));
        fileInfo.setAdditionalInfo(additionalInfo);
        return fileInfo;
    }

    private static long millis(Date date) {
        return date != null ? date.getTime() : 0L;
    }
}
