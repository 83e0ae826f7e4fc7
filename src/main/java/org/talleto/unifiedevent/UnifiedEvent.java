package org.talleto.unifiedevent;

import java.util.Map;

import org.talleto.unifiedevent.constants.SupportedUnifiedEvents;

/**
 * A unified event as the program hands it out: its type, the repository it is about, and its data
 * (the item, target, delete, property or repository config details).
 */
public record UnifiedEvent(SupportedUnifiedEvents type, String repoKey, Map<String, Object> data) {
}
