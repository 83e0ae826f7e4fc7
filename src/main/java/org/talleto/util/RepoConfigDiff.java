/*
 * Pairs a config entry with its old and new values; the generated constructor takes all three in
 * declared order.
 */
package org.talleto.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RepoConfigDiff {
    private String config;
    private Object oldValue;
    private Object newValue;
}
