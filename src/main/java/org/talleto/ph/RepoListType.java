/*
 * Two list kinds, each carrying a lowercase string form.
 */
package org.talleto.ph;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum RepoListType {

    AVAILABLE("available"),
    SELECTED("selected");

    private final String listType;
}
