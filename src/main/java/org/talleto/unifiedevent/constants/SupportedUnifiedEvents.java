package org.talleto.unifiedevent.constants;

/**
 * The unified events the program emits: storage and property changes of items, and repository configuration
 * changes, each before and after the change.
 */
public enum SupportedUnifiedEvents {
    BEFORE_CREATE,
    AFTER_CREATE,
    BEFORE_DELETE,
    AFTER_DELETE,
    BEFORE_MOVE,
    AFTER_MOVE,
    BEFORE_COPY,
    AFTER_COPY,
    BEFORE_PROPERTY_CREATE,
    AFTER_PROPERTY_CREATE,
    BEFORE_PROPERTY_DELETE,
    AFTER_PROPERTY_DELETE,
    BEFORE_REPO_CREATE,
    AFTER_REPO_CREATE,
    BEFORE_REPO_UPDATE,
    AFTER_REPO_UPDATE,
    BEFORE_REPO_DELETE,
    AFTER_REPO_DELETE
}
