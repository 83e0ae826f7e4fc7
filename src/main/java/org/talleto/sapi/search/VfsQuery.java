package org.talleto.sapi.search;

/**
 * A query on stored items, built by chaining: scope (repositories, path, name), criteria on fields
 * or properties ({@code prop(name).comp(comparator).val(value)}), groups and sort. Criteria are
 * joined with AND unless {@link #nextBool(VfsBoolType)} says otherwise.
 */
public interface VfsQuery {

    VfsQuery expectedResult(VfsQueryResultType resultType);

    /**
     * Limits the query to one repository.
     */
    VfsQuery setSingleRepoKey(String repoKey);

    /**
     * Adds the next path element the items must be under; "**" matches any number of elements, "*"
     * any characters of one element.
     */
    VfsQuery addPathFilter(String pathElement);

    /**
     * Adds several path elements, in order.
     */
    VfsQuery addPathFilters(String... pathElements);

    /**
     * Adds a criterion on the item name ("*" matches any characters).
     */
    VfsQuery name(String namePattern);

    /**
     * Starts a criterion on an item field (created, modified, node_path...) or a property of that name.
     */
    VfsQuery prop(String name);

    /**
     * Sets the comparison of the current criterion; NONE (no value stored) completes it without a value.
     */
    VfsQuery comp(VfsComparatorType comparator);

    /**
     * Sets the value of the current criterion.
     */
    VfsQuery val(Object value);

    /**
     * Sets how the next criterion joins this one.
     */
    VfsQuery nextBool(VfsBoolType bool);

    VfsQuery startGroup();

    VfsQuery endGroup();

    /**
     * Ends the group and sets how the next criterion joins it.
     */
    VfsQuery endGroup(VfsBoolType nextBool);

    VfsQuery orderByAscending(String fieldName);

    VfsQuery orderByDescending(String fieldName);

    /**
     * Runs the query.
     *
     * @param limit the most rows to return
     */
    VfsQueryResult execute(long limit);

    /**
     * @return how many items match
     */
    long count();
}
