package org.talleto.aql.result.rows;

import java.util.Date;

import org.talleto.aql.model.AqlItemTypeEnum;

/**
 * One row of an item query. Fields the query did not return are null (0 for numbers).
 */
public interface AqlItem {

    long getNodeId();

    String getRepo();

    /**
     * @return the parent folder path inside the repository, "." for the repository root
     */
    String getPath();

    String getName();

    AqlItemTypeEnum getType();

    Date getCreated();

    String getCreatedBy();

    Date getModified();

    String getModifiedBy();

    Date getUpdated();

    long getSize();

    String getOriginalMd5();

    String getActualMd5();

    String getOriginalSha1();

    String getActualSha1();

    String getSha2();
}
