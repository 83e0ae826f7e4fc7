/*
 * Base class for the permission types. It holds a permission target, an insertion-ordered set of
 * access control entries and an access identifier, and Lombok generates the accessors, equals,
 * hashCode and toString over these fields. The entry set belongs to the instance: callers read it
 * through an unmodifiable view and change it only through getMutableAces.
 */
package org.talleto.model.security;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.security.AceInfo;
import org.talleto.security.MutableAcl;
import org.talleto.security.PermissionTarget;

/**
 * The fields every permission has: its target, its entries and its identifier in the sign-in
 * server.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public abstract class AbstractAclImpl<T extends PermissionTarget> implements MutableAcl<T> {
    private T permissionTarget;
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Set<AceInfo> aces = new LinkedHashSet<>();
    private String accessIdentifier;

    protected AbstractAclImpl(T permissionTarget, Set<? extends AceInfo> aces, String accessIdentifier) {
        this.permissionTarget = permissionTarget;
        // A null set leaves the entries empty. The given entries are copied into this object's own
        // set, so later changes to the caller's set do not reach it.
        if (aces != null) {
            this.aces.addAll(aces);
        }
        this.accessIdentifier = accessIdentifier;
    }

    @Override
    public Set<AceInfo> getAces() {
        // This is a read-only view, not a copy, so changes made through getMutableAces show up in
        // it.
        return Collections.unmodifiableSet(aces);
    }

    @Override
    public Set<AceInfo> getMutableAces() {
        return aces;
    }
}
