package org.talleto.config;

import java.util.List;

import org.jfrog.common.config.diff.DataDiff;

/**
 * Checks the changes of a central configuration save before it is stored.
 */
public interface CentralConfigDiffValidation {

    /**
     * @param diffResult the changed values of the save
     * @throws IllegalArgumentException when a change is not allowed
     */
    void validate(List<DataDiff<?>> diffResult) throws IllegalArgumentException;
}
