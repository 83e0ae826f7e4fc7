// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.facade;

import java.util.List;

/**
 * Messages delivered together to a consumer; committing them moves the subscription past them, otherwise they
 * are delivered again.
 */
public interface MessageBatch {

    List<Message> getMessages();

    void commit();
}
