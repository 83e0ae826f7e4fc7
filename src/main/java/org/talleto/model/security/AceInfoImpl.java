package org.talleto.model.security;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.security.AceInfo;

/**
 * An access control entry: a user or group and its permission mask.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AceInfoImpl implements AceInfo {
    private String principal;
    private boolean group;
    private int mask;
}
