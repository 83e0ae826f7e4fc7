// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.facade;

/**
 * A topic of the event bus: its namespace and name.
 */
public record TopicId(String namespace, String name) {

    @Override
    public String toString() {
        return namespace + "/" + name;
    }
}
