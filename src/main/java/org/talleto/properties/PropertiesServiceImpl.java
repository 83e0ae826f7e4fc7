/*
 * Reads and changes item properties through the VFS service. Each change method first builds the
 * complete new property set by copying the current properties and editing the copy, then hands it
 * to change. That method replaces the item's properties inside one storage session. It compares
 * old and new key by key: keys that vanish count as deleted, and keys whose values differ count as
 * created. Unless the change is internal, the before hooks run inside the session and an error
 * status cancels the change, while the after hooks run once the session call has returned.
 */
package org.talleto.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.exception.ItemNotFoundRuntimeException;
import org.talleto.exception.CancelException;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.StorageInterceptors;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.storage.fs.item.MutableVfsItemImpl;
import org.talleto.storage.fs.service.VfsService;

/**
 * The properties of stored items. A change that is not an internal attribute runs the property hooks:
 * the before hooks (an error refuses the change with a {@link CancelException}) and, once stored, the after
 * hooks.
 */
@Slf4j
@Service
public class PropertiesServiceImpl implements PropertiesService {

    private final VfsService vfsService;
    private final StorageInterceptors interceptors;

    public PropertiesServiceImpl(VfsService vfsService, StorageInterceptors interceptors) {
        this.vfsService = vfsService;
        this.interceptors = interceptors;
    }

    @Override
    public Properties getProperties(RepoPath repoPath) {
        VfsItem<?> item = vfsService.getItem(repoPath);
        // Always a new, editable set, which is empty when the item does not exist. An edit built
        // on that empty set then fails inside change with ItemNotFoundRuntimeException.
        Properties properties = new PropertiesImpl();
        if (item != null) {
            properties.putAll(item.getProperties());
        }
        return properties;
    }

    @Override
    public void setProperties(RepoPath repoPath, Properties properties, boolean isInternalAttribute) {
        change(repoPath, properties, isInternalAttribute);
    }

    @Override
    public void addProperties(RepoPath repoPath, String key, Collection<String> values, boolean isInternalAttribute) {
        Properties updated = getProperties(repoPath);
        // If values is null nothing is added, but change still stores the unchanged set; it finds
        // no created or deleted keys, so no hooks run.
        updated.putAll(key, values);
        change(repoPath, updated, isInternalAttribute);
    }

    @Override
    public void deleteProperty(RepoPath repoPath, String key) {
        Properties updated = getProperties(repoPath);
        updated.removeAll(key);
        // This method has no internal flag and always passes false, so deleting a key always runs
        // the delete hooks.
        change(repoPath, updated, false);
    }

    @Override
    public void removePropertyValues(RepoPath repoPath, String key, Collection<String> values, boolean isInternalAttribute) {
        Properties updated = getProperties(repoPath);
        // All values of the key are removed, then the ones not listed in values are put back,
        // which keeps their order. For example, [a, b, c] minus [b] ends as [a, c]. If nothing is
        // put back, the key disappears and is reported as deleted.
        Set<String> current = updated.removeAll(key);
        current.stream().filter(value -> !values.contains(value)).forEach(value -> updated.put(key, value));
        change(repoPath, updated, isInternalAttribute);
    }

    @Override
    public void deletePropertyRecursively(RepoPath repoPath, String key, boolean isInternalAttribute) {
        // Each item in the subtree that has the key goes through its own change call, with its own
        // hooks.
        for (ItemInfo info : vfsService.getSubtree(repoPath)) {
            Properties properties = vfsService.getProperties(info.getId());
            if (properties.get(key) != null) {
                properties.removeAll(key);
                change(info.getRepoPath(), properties, isInternalAttribute);
            }
        }
    }

    /**
     * Replaces the item's properties with the new ones, running the hooks of the keys whose values changed.
     */
    private void change(RepoPath repoPath, Properties newProperties, boolean internal) {
        BasicStatusHolder status = new BasicStatusHolder();
        List<String> deleted = new ArrayList<>();
        List<String> created = new ArrayList<>();
        // Computing the differences, running the before hooks and storing all happen inside this
        // session, so a CancelException thrown here stops the store.
        MutableVfsItemImpl<?> item = vfsService.runInSession(() -> {
            MutableVfsItemImpl<?> mutable = vfsService.getMutable(repoPath);
            if (mutable == null) {
                throw new ItemNotFoundRuntimeException("Could not find item: " + repoPath);
            }
            Properties old = mutable.getProperties();
            // Deleted holds the keys that existed before and are absent now. For old {a=[1],
            // b=[2]} and new {b=[3], c=[4]}, deleted is [a].
            old.keySet().stream().filter(key -> !newProperties.keySet().contains(key)).forEach(deleted::add);
            // Created holds the keys whose value set differs, which includes new keys because
            // old.get returns null for them. With the example above it is [b, c].
            newProperties.keySet().stream().filter(key -> !newProperties.get(key).equals(old.get(key))).forEach(created::add);
            if (!internal) {
                deleted.forEach(key -> interceptors.beforePropertyDelete(mutable, status, key));
                created.forEach(key -> interceptors.beforePropertyCreate(mutable, status, key, values(newProperties, key)));
                // Every before hook runs before the status is checked, and the change is then
                // cancelled with the status message and code.
                if (status.isError()) {
                    throw new CancelException(status.getStatusMsg(), status.getStatusCode());
                }
            }
            mutable.setProperties(newProperties);
            return mutable;
        });
        // The after hooks run outside the session, using the item the session returned and the
        // same status object as the before hooks. The properties are already stored by this point.
        if (!internal) {
            deleted.forEach(key -> interceptors.afterPropertyDelete(item, status, key));
            created.forEach(key -> interceptors.afterPropertyCreate(item, status, key, values(newProperties, key)));
        }
    }

    private static String[] values(Properties properties, String key) {
        // Only called for keys taken from newProperties.keySet(), so get never returns null here.
        return properties.get(key).toArray(new String[0]);
    }
}
