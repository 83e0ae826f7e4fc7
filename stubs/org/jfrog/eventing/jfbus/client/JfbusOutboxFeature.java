// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.client;

import org.jfrog.eventing.jfbus.outbox.processor.OutboxOperator;

/**
 * A broker client that can publish through a transactional outbox.
 */
public interface JfbusOutboxFeature {

    void setOutbox(OutboxOperator outbox);
}
