package org.talleto.api.search;

import java.util.List;

/**
 * What every search is given: the repositories to search in (empty for all).
 */
public interface SearchControls {

    List<String> getSelectedRepoForSearch();
}
