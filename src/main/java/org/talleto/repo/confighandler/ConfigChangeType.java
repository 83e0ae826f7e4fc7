/*
 * Kinds of referenced config change, used as EnumMap keys by handlers.
 */
package org.talleto.repo.confighandler;

public enum ConfigChangeType {
    CREATED,
    UPDATED,
    DELETED
}
