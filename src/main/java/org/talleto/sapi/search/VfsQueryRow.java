package org.talleto.sapi.search;

import org.talleto.fs.ItemInfo;

/**
 * One row of a query result: one item.
 */
public interface VfsQueryRow {

    ItemInfo getItem();
}
