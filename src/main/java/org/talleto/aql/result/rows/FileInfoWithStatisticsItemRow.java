package org.talleto.aql.result.rows;

import java.util.Map;

import org.talleto.aql.model.AqlPhysicalFieldEnum;

/**
 * A result row of a file query that also returns download statistics and one property per row.
 */
public class FileInfoWithStatisticsItemRow extends FileInfoItemRow {

    public FileInfoWithStatisticsItemRow(Map<String, Object> values) {
        super(values);
    }

    /**
     * @return the download count, 0 when the statistics were not returned
     */
    public long getStatDownloaded() {
        return RowValues.number(values, AqlPhysicalFieldEnum.statDownloads);
    }

    /**
     * @return the property key of the row, null when the item has no property
     */
    public String getPropKey() {
        return RowValues.string(values, AqlPhysicalFieldEnum.propertyKey);
    }

    public String getPropVal() {
        return RowValues.string(values, AqlPhysicalFieldEnum.propertyValue);
    }
}
