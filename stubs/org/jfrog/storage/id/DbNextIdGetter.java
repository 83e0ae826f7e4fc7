// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.id;

/**
 * Hands out unique ids from the database, per id type.
 */
public interface DbNextIdGetter {

    /**
     * The next unused id of the given type.
     */
    long nextId(String idType);
}
