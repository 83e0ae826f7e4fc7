/*
 * Fixed label sets for cold storage archiving events; each constant runs its builder once at class
 * initialisation and keeps the resulting map.
 */
package org.talleto.metrics.framework.adoption.coldstorage;

import java.util.Map;

import org.talleto.api.metrics.FeatureAdoptionLabels;
import org.talleto.metrics.framework.adoption.LabelsBuilder;

/**
 * Holder for all the supported labels that are used inside any adoption telemetry event.
 *
 */
public enum ColdStorageLabels implements FeatureAdoptionLabels {

    /**
     * Yields {entity=archiving_policy, api=true, admin=true}; the UI variants differ only in
     * ui=true and, for the list page, the entity value.
     */
    ARCHIVING_POLICY_API_ADMIN(LabelsBuilder.create().entity("archiving_policy").api().admin()),
    ARCHIVING_POLICY_LIST_PAGE_UI_ADMIN(LabelsBuilder.create().entity("archiving_policy_list_page").ui().admin()),
    ARCHIVING_POLICY_UI_ADMIN(LabelsBuilder.create().entity("archiving_policy").ui().admin()),
    /**
     * Carries no api, ui or admin flag, only entity=resource and details=via_archiving_policy.
     */
    RESOURCE_VIA_ARCHIVING_POLICY(LabelsBuilder.create().entity("resource").details("via_archiving_policy"));

    private final Map<String, String> labels;

    ColdStorageLabels(LabelsBuilder builder) {
        this.labels = builder.build();
    }

    @Override
    public Map<String, String> labels() {
        return labels;
    }
}
