/*
 * Lists the three outcome constants for a shadow response.
 */
package org.talleto.shadow;

public enum ShadowResponseType {
    SUCCEEDED,
    FAILED,
    NOT_IMPLEMENTED
}
