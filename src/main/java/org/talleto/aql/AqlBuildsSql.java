package org.talleto.aql;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiBuild;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.aql.model.AqlSortTypeEnum;
import org.talleto.storage.db.aql.sql.builder.query.sql.type.BasicSqlGenerator;

/**
 * A builds query as SQL over the build tables: builds (b), joined to their promotions (bp) and modules
 * (m), and the modules to their dependencies (d) and artifacts (a), each joined only when the query
 * returns or filters on a field of it. Joins are left outer joins unless
 * {@link BasicSqlGenerator#isUseInnerJoin()} is on while the query is built.
 */
final class AqlBuildsSql {

    private static final Map<AqlPhysicalFieldEnum, String> COLUMNS = new EnumMap<>(AqlPhysicalFieldEnum.class);

    static {
        String[][] columns = {{"buildName", "b.build_name"}, {"buildNumber", "b.build_number"},
                {"buildStarted", "b.build_date"}, {"buildUrl", "b.ci_url"}, {"buildRepo", "b.build_repo"},
                {"buildPromotionStatus", "bp.status"}, {"moduleName", "m.module_name"},
                {"dependencyScope", "d.dependency_scopes"}, {"dependencySha1", "d.sha1"}, {"dependencyMd5", "d.md5"},
                {"artifactSha1", "a.sha1"}, {"artifactMd5", "a.md5"}};
        for (String[] column : columns) {
            COLUMNS.put(AqlPhysicalFieldEnum.valueOf(column[0]), column[1]);
        }
    }

    private final List<Object> params = new ArrayList<>();
    private final Map<String, AqlPhysicalFieldEnum> selected = new LinkedHashMap<>();
    private final Set<String> domains = new LinkedHashSet<>();
    private final String sql;

    AqlBuildsSql(AqlApiBuild query) {
        if (query.isDefaultFields()) {
            COLUMNS.keySet().stream().filter(field -> "builds".equals(field.getDomain())).forEach(this::select);
        }
        query.getIncludes().forEach(field -> select(field.getField()));
        query.getSortFields().forEach(field -> select(field.getField()));
        String where = query.getFilter() == null ? "TRUE" : where(query.getFilter());
        String join = BasicSqlGenerator.isUseInnerJoin() ? " JOIN " : " LEFT JOIN ";
        StringBuilder out = new StringBuilder("SELECT ");
        if (!Boolean.FALSE.equals(query.getDistinct())) {
            out.append("DISTINCT ");
        }
        out.append(String.join(", ", selected.keySet())).append(" FROM builds b");
        if (domains.contains("build_promotions")) {
            out.append(join).append("build_promotions bp ON bp.build_id = b.build_id");
        }
        if (domains.contains("modules") || domains.contains("dependencies") || domains.contains("artifacts")) {
            out.append(join).append("build_modules m ON m.build_id = b.build_id");
        }
        if (domains.contains("dependencies")) {
            out.append(join).append("build_dependencies d ON d.module_id = m.module_id");
        }
        if (domains.contains("artifacts")) {
            out.append(join).append("build_artifacts a ON a.module_id = m.module_id");
        }
        out.append(" WHERE ").append(where);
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

    private String column(AqlPhysicalFieldEnum field) {
        String column = COLUMNS.get(field);
        if (column == null) {
            throw new IllegalArgumentException("Builds queries cannot use the field " + field);
        }
        domains.add(field.getDomain());
        return column;
    }

    private void select(AqlPhysicalFieldEnum field) {
        selected.put(column(field), field);
    }

    String sql() {
        return sql;
    }

    Object[] params() {
        return params.toArray();
    }

    Map<String, AqlPhysicalFieldEnum> selected() {
        return selected;
    }

    private String where(AqlApiElement<?> element) {
        if (element instanceof AqlBase.ComplexClause<?> group) {
            List<String> parts = group.getElements().stream().map(this::where).toList();
            String operator = group instanceof AqlBase.OrClause<?> ? " OR " : " AND ";
            return parts.isEmpty() ? "TRUE" : "(" + String.join(operator, parts) + ")";
        }
        if (!(element instanceof AqlBase.CriteriaClause<?> criterion)) {
            throw new IllegalArgumentException("Builds queries cannot filter on " + element.getClass().getName());
        }
        AqlPhysicalFieldEnum field = criterion.getField().getField();
        String column = column(field);
        Object value = field == AqlPhysicalFieldEnum.buildStarted ? AqlItemsSql.millis(criterion.getValue())
                : criterion.getValue();
        AqlComparatorEnum comparator = criterion.getComparator();
        if (comparator == AqlComparatorEnum.matches || comparator == AqlComparatorEnum.notMatches) {
            params.add(AqlItemsSql.likePattern(String.valueOf(value)));
            return column + (comparator == AqlComparatorEnum.matches ? " LIKE ?" : " NOT LIKE ?") + " ESCAPE '\\'";
        }
        if (value == null) {
            return column + (comparator == AqlComparatorEnum.notEquals ? " IS NOT NULL" : " IS NULL");
        }
        params.add(value instanceof Number number ? number.longValue() : value.toString());
        return column + switch (comparator) {
            case notEquals -> " <> ?";
            case greaterEquals -> " >= ?";
            case less -> " < ?";
            case lessEquals -> " <= ?";
            default -> " = ?";
        };
    }
}
