package org.talleto.api.search.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a property search looks for: property key/value pairs that an item must all have, and
 * whether the number of results is limited.
 */
public class PropertySearchControls {

    /**
     * One property criterion.
     *
     * @param fuzzy whether the value is matched as a pattern ("*" for any characters) rather than
     *              exactly
     */
    public record PropertyCriterion(String key, String value, boolean fuzzy) {
    }

    private final List<PropertyCriterion> criteria = new ArrayList<>();
    private boolean limitSearchResults = true;

    /**
     * Adds a criterion: the item must have the property with that value.
     */
    public void put(String key, String value, boolean fuzzy) {
        criteria.add(new PropertyCriterion(key, value, fuzzy));
    }

    public List<PropertyCriterion> getCriteria() {
        return Collections.unmodifiableList(criteria);
    }

    public boolean isLimitSearchResults() {
        return limitSearchResults;
    }

    /**
     * @param limitSearchResults whether the configured maximum number of results applies
     */
    public void setLimitSearchResults(boolean limitSearchResults) {
        this.limitSearchResults = limitSearchResults;
    }

    public boolean isEmpty() {
        return criteria.isEmpty();
    }
}
