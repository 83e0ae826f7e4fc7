/*
 * Holds the parts of a queue cursor name: repo key, cursor type and variant. It can be built from
 * the parts, which composes the name through QueueCursorUtils. It can also be built from an
 * existing name or stored cursor, which splits the name back into repo key and variant.
 */
package org.talleto.queue.services;

import com.google.common.base.Splitter;

import jakarta.annotation.Nonnull;

import java.util.Iterator;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.talleto.event.queue.QueueCursorType;
import org.talleto.event.queue.QueueCursorUtils;
import org.talleto.queue.QueueCursorTypeMapper;
import org.talleto.storage.db.event.model.NodeEventCursor;

@Slf4j
@Data
public class PersistentQueueCursorInfo {
    private String repoKey;
    private QueueCursorType type;
    private String variant;
    private String cursorName;

    public PersistentQueueCursorInfo(@Nonnull String repoKey, @Nonnull QueueCursorType type, @Nonnull String variant) {
        this.repoKey = repoKey;
        this.type = type;
        this.variant = variant;
        this.cursorName = QueueCursorUtils.getCursorName(repoKey, type, variant);
    }

    public PersistentQueueCursorInfo(@Nonnull String cursorName, @Nonnull QueueCursorType type) {
        this.cursorName = cursorName;
        this.type = type;
        splitCursorName();
    }

    public PersistentQueueCursorInfo(@Nonnull NodeEventCursor nodeEventCursor) {
        this(nodeEventCursor.getOperatorId(), QueueCursorTypeMapper.get(nodeEventCursor.getType()));
    }

    private void splitCursorName() {
        // Splits on "-" plus the lowercased type name. For example,
        // "libs-federated_replication-main-cursor" gives "libs" and "-main-cursor", and stripping
        // "-cursor" leaves the variant "-main".
        List<String> cursorNameSplited = Splitter.on("-" + type.name().toLowerCase()).splitToList(cursorName);
        if (cursorNameSplited.size() == 2) {
            Iterator<String> cursorNameIterator = cursorNameSplited.iterator();
            this.repoKey = cursorNameIterator.next();
            this.variant = cursorNameIterator.next().replace("-cursor", "");
        } else {
            log.error("Failed parse cursor name: {}", cursorName);
        }
    }
}
