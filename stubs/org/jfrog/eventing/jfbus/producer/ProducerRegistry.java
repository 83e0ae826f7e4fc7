// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.producer;

/**
 * The producers of a namespace known to the broker.
 */
public interface ProducerRegistry {

    String getNamespace();
}
