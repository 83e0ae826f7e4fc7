package org.talleto.aql;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.ReadableInstant;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains.AqlApiField;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.aql.model.AqlSortTypeEnum;

/**
 * An items query as SQL over the nodes table (alias n), the properties of the nodes (node_props) and their
 * download statistics (stats). A criterion on properties is an EXISTS on node_props; the property criteria
 * of one "$and" group are one EXISTS, so that they hold for the same property. Returned property and
 * statistics fields join those tables, one row per property.
 */
final class AqlItemsSql {

    static final Map<AqlPhysicalFieldEnum, String> COLUMNS = new EnumMap<>(AqlPhysicalFieldEnum.class);

    static {
        String[][] columns = {{"itemId", "n.node_id"}, {"itemRepo", "n.repo"}, {"itemPath", "n.node_path"},
                {"itemName", "n.node_name"}, {"itemType", "n.node_type"}, {"itemDepth", "n.depth"},
                {"itemCreated", "n.created"}, {"itemCreatedBy", "n.created_by"}, {"itemModified", "n.modified"},
                {"itemModifiedBy", "n.modified_by"}, {"itemUpdated", "n.updated"}, {"itemSize", "n.bin_length"},
                {"itemOriginalMd5", "n.md5_original"}, {"itemActualMd5", "n.md5_actual"},
                {"itemOriginalSha1", "n.sha1_original"}, {"itemActualSha1", "n.sha1_actual"}, {"itemSha2", "n.sha256"},
                {"itemRepoPathChecksum", "n.repo_path_checksum"}, {"propertyKey", "pr.prop_key"},
                {"propertyValue", "pr.prop_value"}, {"statDownloads", "st.download_count"}};
        for (String[] column : columns) {
            COLUMNS.put(AqlPhysicalFieldEnum.valueOf(column[0]), column[1]);
        }
    }

    private final List<Object> params = new ArrayList<>();
    private final Map<String, AqlPhysicalFieldEnum> selected = new LinkedHashMap<>();
    private final String sql;

    AqlItemsSql(AqlApiItem query) {
        if (query.isDefaultFields()) {
            COLUMNS.keySet().stream().filter(field -> "items".equals(field.getDomain())).forEach(this::select);
        }
        query.getIncludes().forEach(field -> select(field.getField()));
        query.getSortFields().forEach(field -> select(field.getField()));
        if (selected.isEmpty()) {
            select(AqlPhysicalFieldEnum.itemId);
        }
        StringBuilder out = new StringBuilder("SELECT ");
        if (!Boolean.FALSE.equals(query.getDistinct())) {
            out.append("DISTINCT ");
        }
        out.append(String.join(", ", selected.keySet())).append(" FROM nodes n");
        if (selected.values().stream().anyMatch(field -> "properties".equals(field.getDomain()))) {
            out.append(" LEFT JOIN node_props pr ON pr.node_id = n.node_id");
        }
        if (selected.containsValue(AqlPhysicalFieldEnum.statDownloads)) {
            out.append(" LEFT JOIN stats st ON st.node_id = n.node_id");
        }
        out.append(" WHERE n.node_name <> '.'");
        if (query.getFilter() != null) {
            out.append(" AND ").append(where(query.getFilter()));
        }
        if (!query.getSortFields().isEmpty()) {
            String direction = query.getSortType() == AqlSortTypeEnum.desc ? " DESC" : " ASC";
            List<String> order = query.getSortFields().stream().map(field -> COLUMNS.get(field.getField()) + direction).toList();
            out.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (query.getOffset() != null) {
            out.append(" OFFSET ?");
            params.add(query.getOffset());
        }
        if (query.getLimit() != null) {
            out.append(" LIMIT ?");
            params.add(query.getLimit());
        }
        this.sql = out.toString();
    }

    private void select(AqlPhysicalFieldEnum field) {
        String column = COLUMNS.get(field);
        if (column == null) {
            throw new IllegalArgumentException("Items queries cannot return the field " + field);
        }
        selected.put(column, field);
    }

    String sql() {
        return sql;
    }

    Object[] params() {
        return params.toArray();
    }

    /**
     * @return the returned columns (in select order) and the field each holds
     */
    Map<String, AqlPhysicalFieldEnum> selected() {
        return selected;
    }

    private String where(AqlApiElement<?> element) {
        if (element instanceof AqlBase.AndClause<?> and) {
            return group(and, " AND ");
        }
        if (element instanceof AqlBase.OrClause<?> or) {
            return group(or, " OR ");
        }
        if (element instanceof AqlBase.PropertyCriteriaClause<?> property) {
            return "EXISTS (SELECT 1 FROM node_props p WHERE p.node_id = n.node_id AND " + propertyCriterion(property) + ")";
        }
        if (element instanceof AqlBase.CriteriaClause<?> criterion) {
            if (isProperty(criterion)) {
                return "EXISTS (SELECT 1 FROM node_props p WHERE p.node_id = n.node_id AND " + fieldCriterion(criterion) + ")";
            }
            return fieldCriterion(criterion);
        }
        if (element instanceof DownloadTime<?> download) {
            String column = download.remote() ? "s.last_remote_downloaded" : "s.last_downloaded";
            if (download.comparator() == null) {
                return "NOT EXISTS (SELECT 1 FROM stats s WHERE s.node_id = n.node_id AND " + column + " IS NOT NULL)";
            }
            return "EXISTS (SELECT 1 FROM stats s WHERE s.node_id = n.node_id AND "
                    + compare(column, download.comparator(), millis(download.value()), true) + ")";
        }
        if (element instanceof MissingProperty<?> missing) {
            params.add(missing.key());
            return "NOT EXISTS (SELECT 1 FROM node_props p WHERE p.node_id = n.node_id AND p.prop_key = ?)";
        }
        throw new IllegalArgumentException("Unknown query element " + element.getClass().getName());
    }

    /**
     * The elements of a group; in an "$and" group the criteria on property fields are one EXISTS.
     */
    private String group(AqlBase.ComplexClause<?> clause, String operator) {
        List<String> parts = new ArrayList<>();
        List<String> sameProperty = new ArrayList<>();
        // the property criteria first, so that their parameters come in the order of the SQL
        for (AqlApiElement<?> element : clause.getElements()) {
            if (" AND ".equals(operator) && element instanceof AqlBase.CriteriaClause<?> criterion && isProperty(criterion)) {
                sameProperty.add(fieldCriterion(criterion));
            }
        }
        if (!sameProperty.isEmpty()) {
            parts.add("EXISTS (SELECT 1 FROM node_props p WHERE p.node_id = n.node_id AND "
                    + String.join(" AND ", sameProperty) + ")");
        }
        for (AqlApiElement<?> element : clause.getElements()) {
            if (!(" AND ".equals(operator) && element instanceof AqlBase.CriteriaClause<?> criterion && isProperty(criterion))) {
                parts.add(where(element));
            }
        }
        return parts.isEmpty() ? "TRUE" : "(" + String.join(operator, parts) + ")";
    }

    private static boolean isProperty(AqlBase.CriteriaClause<?> criterion) {
        return "properties".equals(criterion.getField().getField().getDomain());
    }

    private String propertyCriterion(AqlBase.PropertyCriteriaClause<?> property) {
        boolean ignoreKeyCase = property.getComparator() == AqlComparatorEnum.equalsIgnoreCase;
        String key = ignoreKeyCase ? "LOWER(p.prop_key) = LOWER(?)" : "p.prop_key = ?";
        params.add(property.getKey());
        if (property.getValue() == null || "*".equals(property.getValue()) && property.getComparator() == AqlComparatorEnum.matches) {
            return key;
        }
        return key + " AND " + compare("p.prop_value", property.getComparator(), property.getValue(), false);
    }

    private String fieldCriterion(AqlBase.CriteriaClause<?> criterion) {
        AqlPhysicalFieldEnum field = criterion.getField().getField();
        Object value = criterion.getValue();
        if (field == AqlPhysicalFieldEnum.itemType) {
            AqlItemTypeEnum type = value instanceof AqlItemTypeEnum typeEnum ? typeEnum
                    : AqlItemTypeEnum.fromSignature(String.valueOf(value));
            if (type == null || type == AqlItemTypeEnum.any) {
                return "TRUE";
            }
            String sql = "n.node_type " + (criterion.getComparator() == AqlComparatorEnum.notEquals ? "<>" : "=") + " ?";
            params.add(type == AqlItemTypeEnum.file ? 1 : 0);
            return sql;
        }
        String column = switch (field) {
            case propertyKey -> "p.prop_key";
            case propertyValue -> "p.prop_value";
            case statDownloads -> "COALESCE((SELECT download_count FROM stats s WHERE s.node_id = n.node_id), 0)";
            default -> COLUMNS.get(field);
        };
        if (column == null || !field.getDomain().matches("items|properties|statistics")) {
            throw new IllegalArgumentException("Items queries cannot filter on " + criterion.getField());
        }
        boolean time = field == AqlPhysicalFieldEnum.itemCreated || field == AqlPhysicalFieldEnum.itemModified
                || field == AqlPhysicalFieldEnum.itemUpdated;
        boolean numeric = time || field == AqlPhysicalFieldEnum.itemId || field == AqlPhysicalFieldEnum.itemDepth
                || field == AqlPhysicalFieldEnum.itemSize || field == AqlPhysicalFieldEnum.statDownloads;
        Object compared = time ? millis(value) : value;
        if (numeric && compared instanceof String text) {
            compared = Long.parseLong(text.trim());
        }
        return compare(column, criterion.getComparator(), compared, !"properties".equals(field.getDomain()));
    }

    /**
     * A comparison of the column with the value. A number compared with a text column compares the
     * column's numeric values.
     */
    private String compare(String column, AqlComparatorEnum comparator, Object value, boolean typedColumn) {
        if (value instanceof Number && !typedColumn && comparator != AqlComparatorEnum.matches
                && comparator != AqlComparatorEnum.notMatches) {
            column = "(CASE WHEN " + column + " ~ '^-?[0-9]+$' THEN CAST(" + column + " AS BIGINT) END)";
        }
        switch (comparator) {
            case matches, notMatches -> {
                params.add(likePattern(String.valueOf(value)));
                return column + (comparator == AqlComparatorEnum.matches ? " LIKE ?" : " NOT LIKE ?") + " ESCAPE '\\'";
            }
            case equalsIgnoreCase, equalsValueIgnoreCase -> {
                params.add(String.valueOf(value));
                return "LOWER(" + column + ") = LOWER(?)";
            }
            default -> {
                if (value == null) {
                    return column + (comparator == AqlComparatorEnum.notEquals ? " IS NOT NULL" : " IS NULL");
                }
                params.add(value instanceof Number number ? number.longValue() : value.toString());
                return column + " " + operator(comparator) + " ?";
            }
        }
    }

    private static String operator(AqlComparatorEnum comparator) {
        return switch (comparator) {
            case notEquals -> "<>";
            case greaterEquals -> ">=";
            case less -> "<";
            case lessEquals -> "<=";
            default -> "=";
        };
    }

    /**
     * @return the pattern ('*' any characters, '?' one character) as a LIKE pattern
     */
    static String likePattern(String pattern) {
        StringBuilder like = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            switch (c) {
                case '*' -> like.append('%');
                case '?' -> like.append('_');
                case '%', '_', '\\' -> like.append('\\').append(c);
                default -> like.append(c);
            }
        }
        return like.toString();
    }

    /**
     * @return a time value as epoch milliseconds
     */
    static Object millis(Object value) {
        if (value instanceof ReadableInstant instant) {
            return instant.getMillis();
        }
        if (value instanceof Date date) {
            return date.getTime();
        }
        if (value instanceof Instant instant) {
            return instant.toEpochMilli();
        }
        if (value instanceof String text && !text.matches("-?\\d+")) {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        }
        return value;
    }

    /**
     * A criterion that holds for items without a property of the key.
     */
    record MissingProperty<T>(String key) implements AqlApiElement<T> {
        @Override
        public void toNative(StringBuilder out) {
            out.append("{\"@").append(key).append("\":{\"$eq\":null}}");
        }
    }

    /**
     * A criterion on the last (remote) download time of a file; a null comparator holds for files never
     * downloaded so.
     */
    record DownloadTime<T>(boolean remote, AqlComparatorEnum comparator, Object value) implements AqlApiElement<T> {
        @Override
        public void toNative(StringBuilder out) {
            out.append("{\"stat.").append(remote ? "remote_downloaded" : "downloaded").append("\":{\"")
                    .append(comparator == null ? "$eq" : comparator.signature).append("\":").append(value).append("}}");
        }
    }

    /**
     * @return the field of the items domain
     */
    static AqlApiField<AqlApiItem> itemField(AqlPhysicalFieldEnum field) {
        return new AqlApiField<>(List.of("items"), field);
    }
}
