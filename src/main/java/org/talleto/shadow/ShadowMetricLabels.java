/*
 * Label names and result label values for shadow request metrics; each constant carries a
 * displayName that is either given explicitly or derived from its constant name.
 */
package org.talleto.shadow;

public enum ShadowMetricLabels {

    PACKAGE_TYPE("packageType"),
    RESULT;

    final String displayName;

    ShadowMetricLabels(String displayName) {
        this.displayName = displayName;
    }

    /**
     * RESULT takes this path, so its displayName becomes "result".
     */
    ShadowMetricLabels() {
        this.displayName = this.name().toLowerCase();
    }

    public enum ShadowMetricResultLabelType {
        ERROR,
        STATUS("status-diff"),
        HEADERS("headers-diff"),
        MATCH;

        final String displayName;

        ShadowMetricResultLabelType(String displayName) {
            this.displayName = displayName;
        }

        /**
         * ERROR and MATCH take this path, giving "error" and "match".
         */
        ShadowMetricResultLabelType() {
            this.displayName = this.name().toLowerCase();
        }
    }
}
