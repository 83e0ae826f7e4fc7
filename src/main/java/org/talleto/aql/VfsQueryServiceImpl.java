/*
 * Implements the chaining query builder by collecting its parts in a Query object and turning them
 * into one AqlApiItem only when execute or count runs. Scope criteria (item type, repository) and
 * path filters are kept apart from the user's criteria. The user's criteria live in a stack of
 * groups, where each group is a list of pairs of an element and the join that follows it.
 * startGroup pushes a list; endGroup pops it, folds it left to right into one element and adds
 * that element to the enclosing group. build ANDs the scope, one path pattern and the folded
 * outermost group, and the result runs eagerly through AqlService.
 */
package org.talleto.aql;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.talleto.aql.api.AqlApiElement;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlApiDynamicFieldsDomains.AqlApiField;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.fs.ItemInfo;
import org.talleto.sapi.search.VfsBoolType;
import org.talleto.sapi.search.VfsComparatorType;
import org.talleto.sapi.search.VfsQuery;
import org.talleto.sapi.search.VfsQueryResult;
import org.talleto.sapi.search.VfsQueryResultType;
import org.talleto.sapi.search.VfsQueryRow;
import org.talleto.sapi.search.VfsQueryService;

/**
 * Queries on stored items built by chaining, run as items queries of the query service. A name given to
 * {@link VfsQuery#prop(String)} is an item field (created, modified, updated, node_path, node_name, size,
 * last_downloaded, last_remote_downloaded) or else a property key. Criteria join left to right.
 */
@Service
public class VfsQueryServiceImpl implements VfsQueryService {

    /**
     * Names, with aliases, that map to item columns; used both for criteria and for sorting.
     * Download times are not here and are handled separately in criterion.
     */
    private static final Map<String, AqlPhysicalFieldEnum> FIELDS = Map.of("created", AqlPhysicalFieldEnum.itemCreated,
            "modified", AqlPhysicalFieldEnum.itemModified, "updated", AqlPhysicalFieldEnum.itemUpdated,
            "node_path", AqlPhysicalFieldEnum.itemPath, "path", AqlPhysicalFieldEnum.itemPath,
            "node_name", AqlPhysicalFieldEnum.itemName, "name", AqlPhysicalFieldEnum.itemName,
            "size", AqlPhysicalFieldEnum.itemSize, "repo", AqlPhysicalFieldEnum.itemRepo);

    private final AqlService aqlService;

    public VfsQueryServiceImpl(AqlService aqlService) {
        this.aqlService = aqlService;
    }

    @Override
    public VfsQuery createQuery() {
        return new Query();
    }

    private final class Query implements VfsQuery {
        /**
         * Holds the sort elements and the limit across calls; build sets its filter each time the
         * query runs.
         */
        private final AqlApiItem query = AqlApiItem.create();
        /**
         * Every call to expectedResult or setSingleRepoKey appends here, so calling one twice ANDs
         * both values.
         */
        private final AqlBase.AndClause<AqlApiItem> scope = AqlBase.and();
        private final List<String> pathFilters = new ArrayList<>();
        /**
         * The bottom of the deque is the outermost group. It starts with one empty list so add
         * always has a group to write to. Each entry is {element, join to the next element}.
         */
        private final Deque<List<Object[]>> groups = new ArrayDeque<>(List.of(new ArrayList<>()));
        /**
         * propName and comparator carry state from prop through comp to val; val uses whichever
         * name prop set last.
         */
        private String propName;
        private VfsComparatorType comparator = VfsComparatorType.EQUAL;

        @Override
        public VfsQuery expectedResult(VfsQueryResultType resultType) {
            // FILE maps to file; any other result type, FOLDER included, maps to folder.
            scope.append(AqlItemsSql.itemField(AqlPhysicalFieldEnum.itemType).equal(
                    resultType == VfsQueryResultType.FILE ? AqlItemTypeEnum.file : AqlItemTypeEnum.folder));
            return this;
        }

        @Override
        public VfsQuery setSingleRepoKey(String repoKey) {
            scope.append(AqlItemsSql.itemField(AqlPhysicalFieldEnum.itemRepo).equal(repoKey));
            return this;
        }

        @Override
        public VfsQuery addPathFilter(String pathElement) {
            // A blank element (e.g. a search without version) matches any element there.
            pathFilters.add(StringUtils.isBlank(pathElement) ? "*" : pathElement);
            return this;
        }

        @Override
        public VfsQuery addPathFilters(String... pathElements) {
            // Each element goes through addPathFilter, so blank elements become "*" here too.
            for (String element : pathElements) {
                addPathFilter(element);
            }
            return this;
        }

        @Override
        public VfsQuery name(String namePattern) {
            return add(pattern(AqlPhysicalFieldEnum.itemName, namePattern));
        }

        @Override
        public VfsQuery prop(String name) {
            // Resets the comparator so a new property starts with EQUAL unless comp changes it.
            this.propName = name;
            this.comparator = VfsComparatorType.EQUAL;
            return this;
        }

        @Override
        public VfsQuery comp(VfsComparatorType comparator) {
            // Any comparator other than NONE waits for val to supply the value.
            this.comparator = comparator;
            // NONE (no value stored) takes no value, so its criterion is added here
            return comparator == VfsComparatorType.NONE ? add(criterion(propName, comparator, null)) : this;
        }

        @Override
        public VfsQuery val(Object value) {
            return add(criterion(propName, comparator, value));
        }

        @Override
        public VfsQuery nextBool(VfsBoolType bool) {
            // peek is the innermost open group. The join is stored on that group's last element
            // and decides how it combines with the next element added; on an empty group the call
            // has no effect.
            List<Object[]> current = groups.peek();
            if (!current.isEmpty()) {
                current.get(current.size() - 1)[1] = bool;
            }
            return this;
        }

        @Override
        public VfsQuery startGroup() {
            groups.push(new ArrayList<>());
            return this;
        }

        @Override
        public VfsQuery endGroup() {
            // An empty group folds to an empty AND clause, which is then added like any other
            // element.
            List<Object[]> group = groups.pop();
            return add(fold(group));
        }

        @Override
        public VfsQuery endGroup(VfsBoolType nextBool) {
            // The join is set after the folded group has been added, so it applies between the
            // group and the next element in the enclosing group.
            endGroup();
            return nextBool(nextBool);
        }

        @Override
        public VfsQuery orderByAscending(String fieldName) {
            // field throws IllegalArgumentException for names outside FIELDS, e.g.
            // "last_downloaded".
            query.asc().addSortElement(AqlItemsSql.itemField(field(fieldName)));
            return this;
        }

        @Override
        public VfsQuery orderByDescending(String fieldName) {
            query.desc().addSortElement(AqlItemsSql.itemField(field(fieldName)));
            return this;
        }

        private VfsQuery add(AqlApiElement<AqlApiItem> element) {
            // A new element joins the next one with AND unless nextBool changes it.
            groups.peek().add(new Object[]{element, VfsBoolType.AND});
            return this;
        }

        @Override
        public VfsQueryResult execute(long limit) {
            // Clamps the limit to int range, e.g. Long.MAX_VALUE becomes 2147483647.
            query.limit((int) Math.min(Integer.MAX_VALUE, limit));
            List<VfsQueryRow> rows = new ArrayList<>();
            aqlService.executeQueryEager(build()).getResults().forEach(row -> {
                // Each row is converted once here, and the row lambda returns that same ItemInfo
                // every time it is called.
                ItemInfo item = AqlConverts.toItemInfo.apply(row);
                rows.add(() -> item);
            });
            return new VfsQueryResult() {
                @Override
                public long getCount() {
                    return rows.size();
                }

                @Override
                public Iterable<VfsQueryRow> getAllRows() {
                    return rows;
                }
            };
        }

        @Override
        public long count() {
            // Runs the full query and counts the rows in memory; a limit set by an earlier execute
            // on this object still applies.
            return aqlService.executeQueryEager(build()).getSize();
        }

        private AqlApiItem build() {
            // A fresh AND is built on each call, so running execute and then count does not add
            // the scope twice.
            AqlBase.AndClause<AqlApiItem> all = AqlBase.and();
            scope.getElements().forEach(all::append);
            if (!pathFilters.isEmpty()) {
                all.append(pattern(AqlPhysicalFieldEnum.itemPath, String.join("/", pathFilters).replace("**", "*")));
            }
            // getLast is the outermost group; groups still open from startGroup are not included.
            all.append(fold(groups.getLast()));
            return query.filter(all);
        }
    }

    /**
     * @return the elements joined left to right by the joins that follow each
     */
    @SuppressWarnings("unchecked")
    private static AqlApiElement<AqlApiItem> fold(List<Object[]> group) {
        // The empty AND is returned only for an empty group; otherwise the first element replaces
        // it.
        AqlApiElement<AqlApiItem> result = AqlBase.and();
        for (int i = 0; i < group.size(); i++) {
            AqlApiElement<AqlApiItem> element = (AqlApiElement<AqlApiItem>) group.get(i)[0];
            if (i == 0) {
                result = element;
            } else if (group.get(i - 1)[1] == VfsBoolType.OR) {
                result = AqlBase.or(result, element);
            } else {
                result = AqlBase.and(result, element);
            }
        }
        return result;
    }

    private static AqlPhysicalFieldEnum field(String name) {
        AqlPhysicalFieldEnum field = FIELDS.get(name);
        if (field == null) {
            throw new IllegalArgumentException("Cannot sort by '" + name + "'");
        }
        return field;
    }

    private static AqlApiElement<AqlApiItem> pattern(AqlPhysicalFieldEnum field, String value) {
        AqlApiField<AqlApiItem> itemField = AqlItemsSql.itemField(field);
        // A value containing '*' or '?' becomes a pattern match, e.g. "*.jar"; "lib.jar" becomes
        // an equality.
        return StringUtils.containsAny(value, '*', '?') ? itemField.matches(value) : itemField.equal(value);
    }

    private static AqlApiElement<AqlApiItem> criterion(String name, VfsComparatorType comparator, Object value) {
        if ("last_downloaded".equals(name) || "last_remote_downloaded".equals(name)) {
            // The first argument is true only for last_remote_downloaded. With NONE the comparator
            // passed is null.
            return new AqlItemsSql.DownloadTime<>(name.startsWith("last_remote"), comparator == VfsComparatorType.NONE
                    ? null : comparatorOf(comparator), value);
        }
        AqlPhysicalFieldEnum field = FIELDS.get(name);
        if (field != null) {
            // Item fields take the comparator through comparatorOf, so NONE and any comparator not
            // listed there compare with equals.
            return new AqlBase.CriteriaClause<>(AqlItemsSql.itemField(field), comparatorOf(comparator), value);
        }
        if (comparator == VfsComparatorType.NONE) {
            // NONE on a property key becomes a MissingProperty criterion on that key.
            return new AqlItemsSql.MissingProperty<>(name);
        }
        if (value instanceof Number) {
            AqlApiField<AqlApiItem> key = new AqlApiField<>(List.of("items", "properties"), AqlPhysicalFieldEnum.propertyKey);
            AqlApiField<AqlApiItem> val = new AqlApiField<>(List.of("items", "properties"), AqlPhysicalFieldEnum.propertyValue);
            // Numbers are compared on the value column, ANDed with a match on the key; e.g. val(5)
            // after LOWER_THAN gives key = name AND value < 5.
            return AqlBase.and(key.equal(name), new AqlBase.CriteriaClause<>(val, comparatorOf(comparator), value));
        }
        // Other values are compared as strings; a null value stays null.
        return new AqlBase.PropertyCriteriaClause<>(name, comparatorOf(comparator), value == null ? null : value.toString());
    }

    private static AqlComparatorEnum comparatorOf(VfsComparatorType comparator) {
        // CONTAINS and NOT_CONTAINS become pattern matches, so their values use '*' and '?'. Any
        // comparator not listed here becomes equals.
        return switch (comparator) {
            case LOWER_THAN -> AqlComparatorEnum.less;
            case LOWER_THAN_EQUAL -> AqlComparatorEnum.lessEquals;
            case CONTAINS -> AqlComparatorEnum.matches;
            case NOT_CONTAINS -> AqlComparatorEnum.notMatches;
            default -> AqlComparatorEnum.equals;
        };
    }
}
