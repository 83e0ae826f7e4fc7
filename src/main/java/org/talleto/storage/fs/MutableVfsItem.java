package org.talleto.storage.fs;

import org.talleto.fs.MutableItemInfo;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;

/**
 * A stored item opened for writing inside the current storage session. Changes are written when
 * the session is saved.
 */
public interface MutableVfsItem<T extends MutableItemInfo> extends VfsItem<T> {

    /**
     * Deletes the item (a folder with its content) when the session is saved.
     *
     * @return true when the item was deleted
     */
    boolean delete(DeleteContext ctx);

    /**
     * Drops every change made to the item in this session.
     */
    void revertChanges();
}
