/*
 * Defines the root of item queries. The two factories differ only in the flag passed to AqlBase,
 * which decides whether the default item fields come back with the results. Each static method
 * returns a field or joined domain whose path starts at "items", so in an items query the item
 * fields are written by their bare names and joined fields get a prefix. VfsQueryServiceImpl
 * builds criteria from the same kind of fields, including its own items → properties fields for
 * numeric property values.
 */
package org.talleto.aql.api.domain.sensitive;

import java.util.List;

import org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlPhysicalFieldEnum;

/**
 * A query on stored items (files and folders), and the item fields to build it from.
 */
public class AqlApiItem extends AqlBase<AqlApiItem> {

    /**
     * The first element of every field path made here; toNativeName drops it inside an items
     * query, e.g. name() is written "name".
     */
    private static final List<String> DOMAIN = List.of("items");

    private AqlApiItem(boolean defaultFields) {
        // The flag goes to AqlBase unchanged; create passes true and createWithEmptyResults passes
        // false.
        super("items", defaultFields);
    }

    /**
     * @return a query that returns the default item fields plus the included ones
     */
    public static AqlApiItem create() {
        return new AqlApiItem(true);
    }

    /**
     * @return a query that returns only the included fields
     */
    public static AqlApiItem createWithEmptyResults() {
        return new AqlApiItem(false);
    }

    private static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> field(AqlPhysicalFieldEnum field) {
        // Each call makes a new field with a one-element path, so in an items query it is named by
        // the field alone.
        return new AqlApiDynamicFieldsDomains.AqlApiField<>(DOMAIN, field);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> itemId() {
        return field(AqlPhysicalFieldEnum.itemId);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> repo() {
        return field(AqlPhysicalFieldEnum.itemRepo);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> path() {
        return field(AqlPhysicalFieldEnum.itemPath);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> name() {
        return field(AqlPhysicalFieldEnum.itemName);
    }

    /**
     * Compare with an {@link org.talleto.aql.model.AqlItemTypeEnum} signature.
     */
    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> type() {
        // CursorResult turns the stored number into that enum when reading rows: 1 becomes file
        // and any other value becomes folder.
        return field(AqlPhysicalFieldEnum.itemType);
    }

    /**
     * The number of path elements of the item, the repository root's children having depth 1.
     */
    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> depth() {
        return field(AqlPhysicalFieldEnum.itemDepth);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> created() {
        return field(AqlPhysicalFieldEnum.itemCreated);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> createdBy() {
        return field(AqlPhysicalFieldEnum.itemCreatedBy);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> modified() {
        return field(AqlPhysicalFieldEnum.itemModified);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> modifiedBy() {
        return field(AqlPhysicalFieldEnum.itemModifiedBy);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> updated() {
        return field(AqlPhysicalFieldEnum.itemUpdated);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> size() {
        return field(AqlPhysicalFieldEnum.itemSize);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> md5Orginal() {
        return field(AqlPhysicalFieldEnum.itemOriginalMd5);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> md5Actual() {
        return field(AqlPhysicalFieldEnum.itemActualMd5);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> sha1Orginal() {
        return field(AqlPhysicalFieldEnum.itemOriginalSha1);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> sha1Actual() {
        return field(AqlPhysicalFieldEnum.itemActualSha1);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> sha2() {
        return field(AqlPhysicalFieldEnum.itemSha2);
    }

    public static AqlApiDynamicFieldsDomains.AqlApiField<AqlApiItem> repoPathChecksum() {
        return field(AqlPhysicalFieldEnum.itemRepoPathChecksum);
    }

    /**
     * @return the item's properties, joined
     */
    public static AqlApiDynamicFieldsDomains.AqlApiPropertyDynamicFieldsDomains<AqlApiItem> property() {
        // The path becomes ["items", "properties"], so property().key() is written "property.key"
        // in an items query.
        return new AqlApiDynamicFieldsDomains.AqlApiPropertyDynamicFieldsDomains<>(DOMAIN);
    }

    /**
     * @return the item's download statistics, joined
     */
    public static AqlApiDynamicFieldsDomains.AqlApiStatisticDynamicFieldsDomains<AqlApiItem> statistic() {
        // The path becomes ["items", "statistics"]; singular maps "statistics" to "stat", so
        // downloads() is written "stat.downloads".
        return new AqlApiDynamicFieldsDomains.AqlApiStatisticDynamicFieldsDomains<>(DOMAIN);
    }
}
