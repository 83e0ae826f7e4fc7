// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.model;

import java.util.Locale;
import java.util.Objects;

/**
 * The realm that authenticates a user ("internal", "ldap", "saml"...). Realms are compared by
 * name, case-insensitively.
 */
public final class Realm {

    public static final Realm INTERNAL = new Realm("internal");
    public static final Realm LDAP = new Realm("ldap");
    public static final Realm SAML = new Realm("saml");
    public static final Realm CROWD = new Realm("crowd");

    private final String name;

    public Realm(String name) {
        this.name = Objects.requireNonNull(name, "realm name is required").toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Realm other && name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
