package org.talleto.api.search;

import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;

/**
 * Searches for stored items.
 */
public interface SearchService {

    /**
     * @return the items that have all the properties of the controls (readable by the current
     * user)
     */
    ItemSearchResults<PropertySearchResult> searchProperty(PropertySearchControls controls);
}
