package org.talleto.aql.result.rows;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.model.AqlPhysicalFieldEnum;

/**
 * A result row of any query domain, holding every returned field by its
 * {@link AqlPhysicalFieldEnum#getName() name}.
 */
public class AqlBaseFullRowImpl implements AqlItem, AqlBuild {

    private final Map<String, Object> values;

    public AqlBaseFullRowImpl(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /**
     * @return whether the row holds the field of that name
     */
    public boolean containsKey(String fieldName) {
        return values.containsKey(fieldName);
    }

    @Override
    public long getNodeId() {
        return RowValues.number(values, AqlPhysicalFieldEnum.itemId);
    }

    @Override
    public String getRepo() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemRepo);
    }

    @Override
    public String getPath() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemPath);
    }

    @Override
    public String getName() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemName);
    }

    @Override
    public AqlItemTypeEnum getType() {
        Object type = RowValues.raw(values, AqlPhysicalFieldEnum.itemType);
        if (type instanceof AqlItemTypeEnum typeEnum) {
            return typeEnum;
        }
        return type == null ? null : AqlItemTypeEnum.fromSignature(type.toString());
    }

    @Override
    public Date getCreated() {
        return RowValues.date(values, AqlPhysicalFieldEnum.itemCreated);
    }

    @Override
    public String getCreatedBy() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemCreatedBy);
    }

    @Override
    public Date getModified() {
        return RowValues.date(values, AqlPhysicalFieldEnum.itemModified);
    }

    @Override
    public String getModifiedBy() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemModifiedBy);
    }

    @Override
    public Date getUpdated() {
        return RowValues.date(values, AqlPhysicalFieldEnum.itemUpdated);
    }

    @Override
    public long getSize() {
        return RowValues.number(values, AqlPhysicalFieldEnum.itemSize);
    }

    @Override
    public String getOriginalMd5() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemOriginalMd5);
    }

    @Override
    public String getActualMd5() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemActualMd5);
    }

    @Override
    public String getOriginalSha1() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemOriginalSha1);
    }

    @Override
    public String getActualSha1() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemActualSha1);
    }

    @Override
    public String getSha2() {
        return RowValues.string(values, AqlPhysicalFieldEnum.itemSha2);
    }

    /**
     * @return the download count of the item's statistics
     */
    public long getDownloads() {
        return RowValues.number(values, AqlPhysicalFieldEnum.statDownloads);
    }

    /**
     * @return the property key of the row (for queries that return properties)
     */
    public String getKey() {
        return RowValues.string(values, AqlPhysicalFieldEnum.propertyKey);
    }

    /**
     * @return the property value of the row (for queries that return properties)
     */
    public String getValue() {
        return RowValues.string(values, AqlPhysicalFieldEnum.propertyValue);
    }

    @Override
    public String getBuildName() {
        return RowValues.string(values, AqlPhysicalFieldEnum.buildName);
    }

    @Override
    public String getBuildNumber() {
        return RowValues.string(values, AqlPhysicalFieldEnum.buildNumber);
    }

    @Override
    public Date getBuildStarted() {
        return RowValues.date(values, AqlPhysicalFieldEnum.buildStarted);
    }

    @Override
    public String getBuildUrl() {
        return RowValues.string(values, AqlPhysicalFieldEnum.buildUrl);
    }

    @Override
    public String getBuildRepo() {
        return RowValues.string(values, AqlPhysicalFieldEnum.buildRepo);
    }

    @Override
    public String getBuildModuleName() {
        return RowValues.string(values, AqlPhysicalFieldEnum.moduleName);
    }

    @Override
    public String getBuildDependencyScope() {
        return RowValues.string(values, AqlPhysicalFieldEnum.dependencyScope);
    }

    @Override
    public String getBuildPromotionStatus() {
        return RowValues.string(values, AqlPhysicalFieldEnum.buildPromotionStatus);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
