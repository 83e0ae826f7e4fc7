/*
 * Streams the items matched by an AQL query and groups them into bulks of at most transactionSize
 * items for a move or copy, pairing each source item with the item it will become at the target.
 * Query rows arrive one per item-property pair, and a small push-back reader lets loadItem read
 * one row too far and hand it back, while hasMore peeks the same way. For each bulk, target paths
 * are resolved through the shared MoveCopyContext and checked for existing items in one batched
 * lookup. Each source then becomes a mutable target item carrying merged properties. Callers
 * alternate hasMore and getBulk, then call close.
 */
package org.talleto.repo.service.flexible;

import com.google.common.collect.Maps;

import jakarta.annotation.Nullable;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.utils.Lists;
import org.talleto.api.repo.exception.FatalCopyMoveException;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.result.rows.AqlLazyObjectResultStreamer;
import org.talleto.aql.result.rows.ItemInfoRow;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.MutableItemInfo;
import org.talleto.md.Properties;
import org.talleto.md.PropertiesInfo;
import org.talleto.properties.PropertiesImpl;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.StoringRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.service.flexible.context.MoveCopyContext;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.db.fs.entity.NodePath;
import org.talleto.storage.fs.MutableVfsItem;
import org.jfrog.client.util.PathUtils;

import static org.talleto.aql.model.AqlPhysicalFieldEnum.*;

@Slf4j
public class BulkProvider implements AutoCloseable {
    private final AqlLazyResult<AqlItem> sourceListResults;
    /**
     * Reader over sourceListResults that can hand back a row it read too far; both loadItem and
     * hasMore read through it.
     */
    private final BulkProvider.PushPopStreamer sourceStreamer;
    /**
     * Upper bound on distinct source items per bulk; with zero or less, nextBulk reads nothing and
     * returns an empty bulk.
     */
    private final int transactionSize;
    private final InternalRepositoryService repositoryService;

    private final MoveCopyContext context;

    public BulkProvider(@NonNull AqlService aqlService, @NonNull AqlApiItem sourceItemsQuery,
                        int transactionSize, @NonNull InternalRepositoryService repositoryService, @NonNull MoveCopyContext context) {
        this.transactionSize = transactionSize;
        this.repositoryService = repositoryService;
        this.context = context;
        // The query runs lazily, so rows are pulled as bulks are built rather than loaded up
        // front.
        this.sourceListResults = aqlService.executeQueryLazy(sourceItemsQuery);
        this.sourceStreamer = new PushPopStreamer(new AqlLazyObjectResultStreamer<>(sourceListResults, ItemInfoRow.class));
    }

    @Override
    public void close() throws Exception {
        sourceListResults.close();
    }

    public boolean hasMore() {
        // peek reads a row and pushes it back, so checking consumes nothing; at the end of the
        // stream a null is pushed and replayed as null.
        ItemInfoRow row = sourceStreamer.peek();
        return row != null;
    }

    private boolean sameElement(@NonNull ItemInfoRow row, @Nullable ItemInfoRow prev) {
        if (prev == null) {
            return true;
        }
        return row.getRepoPath().equals(prev.getRepoPath());
    }

    private Bulk nextBulk() {
        Bulk newBulk = new Bulk();
        // Stops at transactionSize distinct paths or when the stream runs out; the bulk is keyed
        // by repo path, so an item seen twice replaces the earlier entry without growing the size.
        while (newBulk.size() < transactionSize) {
            VfsItem<ItemInfo> sourceItem = loadItem(sourceStreamer);
            if (sourceItem == null) {
                break;
            }
            if (sourceItem.isFolder() && sourceItem.getPath().equals(".")) {
                // skip the folder's own "." entry
                continue;
            }
            // Target and original-target items stay null here and are filled for the whole bulk at
            // once in fillTargetItemInBulk.
            MoveCopyItems moveCopyItems = new MoveCopyItems(sourceItem, null, null);
            newBulk.put(moveCopyItems.getSourceItem().getRepoPath(), moveCopyItems);
        }
        fillTargetItemInBulk(newBulk);
        return newBulk;
    }

    /**
     * Resolves every target path, asks which already exist in a single getExistingItems call, and
     * keys the answers by trimmed path string so the lookup below, trimmed the same way, matches
     * them.
     */
    private void fillTargetItemInBulk(Bulk newBulk) {
        List<MoveCopyItems> moveCopyItems = newBulk.getMoveCopyItems();
        List<RepoPath> targets = moveCopyItems.stream().map(this::toTarget).toList();
        long start = System.currentTimeMillis();
        // Collectors.toMap throws IllegalStateException if two returned paths trim to the same
        // key.
        Map<String,RepoPath> existing = repositoryService.getExistingItems(targets).stream().collect(Collectors.toMap(key-> PathUtils.trimSlashes(key.toPath()), repoPath->repoPath));
        log.debug("got {} existing artifacts from getExistingItems {} ms", existing.keySet().size(), (System.currentTimeMillis()-start));
        for (MoveCopyItems moveCopyItem : moveCopyItems) {
            VfsItem<ItemInfo> sourceItem = moveCopyItem.getSourceItem();
            RepoPath repoPath = sourceItem.getRepoPath();
            RepoPath targetRepoPath = getTargetPath(context, repoPath);
            RepoPath originalTargetPath = existing.get(PathUtils.trimSlashes(targetRepoPath.toPath()));
            VfsItem<ItemInfo> originalItem = null;
            // Only an existing target is loaded, from the local repository holding it; otherwise
            // the original item stays null.
            if (originalTargetPath != null) {
                LocalRepo<?, ?> localRepository = repositoryService.getLocalRepository(originalTargetPath);
                originalItem = localRepository.getImmutableFsItem(originalTargetPath);
            }

            // A folder cannot land on a file path; the exception stops the loop midway, leaving
            // earlier items of this bulk already filled.
            if (sourceItem.isFolder() && targetRepoPath.isFile()) {
                throw new FatalCopyMoveException(String.format("Cannot copy/move folder %s to file %s", sourceItem.getPath(), targetRepoPath.getPath()));
            }

            moveCopyItem.setTargetItem(getTargetItem(sourceItem, originalItem, targetRepoPath));
            moveCopyItem.setOriginalTargetItem(originalItem);
        }
    }

    private RepoPath toTarget(MoveCopyItems moveCopyItem) {
        return getTargetPath(context, moveCopyItem.getSourceItem().getRepoPath());
    }

    /**
     * Builds one item from consecutive rows sharing a repo path, each row adding at most one
     * property. E.g. rows (a/x, k1=v1), (a/x, k2=v2), (a/y, no property) give a/x with k1 and k2,
     * and the a/y row is pushed back for the next call. Rows of one item must be adjacent, since a
     * later run with the same path becomes a separate item.
     */
    private VfsItem<ItemInfo> loadItem(PushPopStreamer streamer) {
        ItemInfoRow firstRow = streamer.getRow();
        if (firstRow == null) {
            return null;
        }
        VfsItem<ItemInfo> item = createVfsItem(firstRow);
        // A row with both key and value null carries no property.
        if (firstRow.getPropKey() != null || firstRow.getPropVal() != null) {
            item.getProperties().put(firstRow.getPropKey(), firstRow.getPropVal());
        }
        ItemInfoRow row;
        while ((row = streamer.getRow()) != null) {
            if (!sameElement(firstRow, row)) {
                streamer.push(row);
                break;
            }
            if (row.getPropKey() != null || row.getPropVal() != null) {
                item.getProperties().put(row.getPropKey(), row.getPropVal());
            }
        }
        return item;
    }

    protected static RepoPath getTargetPath(MoveCopyContext context, RepoPath sourceItemRepoPath) {
        return MoveCopyTargetPathResolver.resolveTargetPath(context, sourceItemRepoPath);
    }

    /**
     * Describes the target as a row built from the source info and the target path, gives it the
     * source's merged properties, and lets the target's storing repository turn it into a mutable
     * item. With no existing target, the freshly built info stands in as the original info and the
     * original properties are null.
     */
    protected MutableVfsItem<MutableItemInfo> getTargetItem(VfsItem<?> currentSourceItem, VfsItem<ItemInfo> originalTarget, RepoPath targetRepoPath) {
        VfsItem<ItemInfo> targetItem = createVfsItem(getItemInfoRow(currentSourceItem, originalTarget, targetRepoPath));
        Properties properties = mergeProperties(currentSourceItem.getProperties(), currentSourceItem.getRepoPath());
        targetItem.getProperties().putAll(properties);

        StoringRepo<?, ?> targetStoringRepo = repositoryService.storingRepositoryByKey(targetRepoPath.getRepoKey());
        Properties originalProperties = originalTarget != null ? originalTarget.getProperties() : null;
        ItemInfo originalItemInfo = originalTarget != null ? originalTarget.getInfo() : targetItem.getInfo();
        return targetStoringRepo.getMutableFsItem(targetItem, originalItemInfo, originalProperties);
    }

    /**
     * Id -1 marks a target that does not yet exist; an existing target keeps its id.
     */
    protected ItemInfoRow getItemInfoRow(VfsItem<?> currentSourceItem, VfsItem<ItemInfo> originalTarget, RepoPath targetRepoPath) {
        ItemInfoRow row = new ItemInfoRow();
        if (originalTarget == null) {
            row.put(itemId, -1L);
        } else {
            row.put(itemId, originalTarget.getId());
        }

        row.put(itemRepo, targetRepoPath.getRepoKey());

        // The stored path is the parent folder. E.g. target path a/b/c.jar gives path a/b, name
        // c.jar; c.jar at the repo root, where name equals path, gives an empty path, as does a
        // path ending in "/.".
        if (targetRepoPath.toPath().equals(".") || targetRepoPath.toPath().endsWith("/.") || targetRepoPath.getName().equals(targetRepoPath.getPath())) {
            row.put(itemPath, "");
        } else if (!targetRepoPath.getPath().contains("/")) {
            row.put(itemPath, targetRepoPath.getPath());
        } else {
            row.put(itemPath, targetRepoPath.getPath().substring(0, targetRepoPath.getPath().lastIndexOf('/')));
        }

        row.put(itemName, targetRepoPath.getName().equals(".") ? "" : targetRepoPath.getName());
        // Timestamps and users come from the source, not from any existing target.
        row.put(itemCreated, currentSourceItem.getInfo().getCreated());
        row.put(itemCreatedBy, currentSourceItem.getInfo().getCreatedBy());
        row.put(itemModified, currentSourceItem.getInfo().getLastModified());
        row.put(itemModifiedBy, currentSourceItem.getInfo().getModifiedBy());
        row.put(itemUpdated, currentSourceItem.getInfo().getLastUpdated());
        AqlItemTypeEnum type = (currentSourceItem.getInfo().isFolder() ? AqlItemTypeEnum.folder : AqlItemTypeEnum.file);

        row.put(itemType, type);
        row.put(itemDepth, NodePath.fromRepoPath(targetRepoPath).getDepth());

        // if file put the checksums
        if (AqlItemTypeEnum.file == type) {
            // A non-folder info is cast to FileInfo; md5 and sha1 keep both original and actual
            // values, sha256 only the actual one.
            FileInfo fileInfo = (FileInfo) currentSourceItem.getInfo();
            row.put(itemSize, fileInfo.getSize());
            ChecksumInfo md5 = fileInfo.getChecksumsInfo().getChecksumInfo(ChecksumType.md5);
            ChecksumInfo sha1 = fileInfo.getChecksumsInfo().getChecksumInfo(ChecksumType.sha1);
            ChecksumInfo sha256 = fileInfo.getChecksumsInfo().getChecksumInfo(ChecksumType.sha256);

            row.put(itemOriginalMd5, md5.getOriginal());
            row.put(itemActualMd5, md5.getActual());
            row.put(itemOriginalSha1, sha1.getOriginal());
            row.put(itemActualSha1, sha1.getActual());
            row.put(itemSha2, sha256.getActual());
        }
        return row;
    }


    /**
     * Wraps the storage item in a folder or file view whose properties start as an empty
     * PropertiesImpl, so properties come from query rows or merging rather than storage; the
     * wrapper type follows the row's folder flag.
     */
    private VfsItem<ItemInfo> createVfsItem(ItemInfoRow row) {
        StoringRepo<?, ?> storingRepo = repositoryService.storingRepositoryByKey(row.getRepoPath().getRepoKey());
        VfsItem<ItemInfo> immutableFsItem = storingRepo.getImmutableFsItem(row.toItemInfo());
        if (row.toItemInfo().isFolder()) {
            VfsItem<?> folder = new FixPropertiesVfsFolder(immutableFsItem, new PropertiesImpl());
            return (VfsItem<ItemInfo>) folder;
        } else {
            VfsItem<?> file = new FixPropertiesVfsFile(immutableFsItem, new PropertiesImpl());
            return (VfsItem<ItemInfo>) file;
        }
    }

    /**
     * Each call consumes up to transactionSize items and returns them sorted by source path;
     * hasMore tells whether any remain.
     */
    public List<MoveCopyItems> getBulk() {
        return nextBulk().getMoveCopyItems();
    }

    /**
     * Replays pushed rows before reading further from the query; push inserts at the head and
     * getRow removes from the tail, so several pushed rows come back in push order.
     */
    private static class PushPopStreamer {
        private final AqlLazyObjectResultStreamer<ItemInfoRow> itemInfoRowAqlLazyObjectResultStreamer;
        private final List<ItemInfoRow> list = Lists.newArrayList();

        public PushPopStreamer(AqlLazyObjectResultStreamer<ItemInfoRow> itemInfoRowAqlLazyObjectResultStreamer) {
            this.itemInfoRowAqlLazyObjectResultStreamer = itemInfoRowAqlLazyObjectResultStreamer;
        }

        public ItemInfoRow getRow() {
            if (list.isEmpty()) {
                return itemInfoRowAqlLazyObjectResultStreamer.getRow();
            }
            return list.remove(list.size() - 1);
        }

        public void push(ItemInfoRow row) {
            list.add(0, row);
        }

        public ItemInfoRow peek() {
            ItemInfoRow itemInfoRow = getRow();
            push(itemInfoRow);
            return itemInfoRow;
        }
    }

    /**
     * With skipProperties set the target gets no properties. Otherwise the source properties are
     * copied, keys named by removeProps for the source path are dropped, then addProps entries are
     * written, so a key both removed and added ends with only the added values.
     */
    private Properties mergeProperties(Properties properties, RepoPath repoPath) {
        PropertiesImpl newProperties = new PropertiesImpl();
        if (context.isSkipProperties()) {
            return newProperties;
        }
        properties.keySet().forEach(key -> newProperties.putAll(key, properties.get(key)));
        removeFromMergedProperties(repoPath, newProperties);
        addToMergedProperties(repoPath, newProperties);
        return newProperties;
    }

    private void removeFromMergedProperties(RepoPath repoPath, PropertiesImpl newProperties) {
        // Either context function may return null, meaning nothing to remove or add.
        List<String> keysToRemove = context.getRemoveProps().apply(repoPath);
        Optional.ofNullable(keysToRemove).ifPresent(toRemove -> toRemove.forEach(newProperties::removeAll));
    }

    private void addToMergedProperties(RepoPath repoPath, PropertiesImpl newProperties) {
        Properties keysToAdd = context.getAddProps().apply(repoPath);
        Optional.ofNullable(keysToAdd).map(PropertiesInfo::keySet).ifPresent(
                toAdd -> toAdd.forEach(key -> newProperties.putAll(key, keysToAdd.get(key))));
    }

    /**
     * Keyed by source repo path, so a bulk holds each path once.
     */
    static class Bulk {
        private final Map<RepoPath, MoveCopyItems> repoPathToMoveCopyItems = Maps.newHashMap();

        public Bulk() {
        }

        /**
         * Sorting by path string puts a folder before its contents, since a parent's path is a
         * prefix of its children's; the map itself has no defined order.
         */
        public List<MoveCopyItems> getMoveCopyItems() {
            return repoPathToMoveCopyItems.values()
                    .stream()
                    .sorted(Comparator.comparing(item -> item.getSourceItem().getRepoPath().toPath()))
                    .toList();
        }

        public void put(RepoPath repoPath, MoveCopyItems moveCopyItems) {
            repoPathToMoveCopyItems.put(repoPath, moveCopyItems);
        }

        public int size() {
            return repoPathToMoveCopyItems.size();
        }

        public MoveCopyItems get(RepoPath repoPath) {
            return repoPathToMoveCopyItems.get(repoPath);
        }
    }
}
