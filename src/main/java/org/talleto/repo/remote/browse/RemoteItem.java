package org.talleto.repo.remote.browse;

/**
 * One entry of an upstream folder listing.
 */
public class RemoteItem {

    private final String url;
    private final String name;
    private final boolean directory;

    public RemoteItem(String url, String name, boolean directory) {
        this.url = url;
        this.name = name;
        this.directory = directory;
    }

    /**
     * @return the absolute URL of the entry (folders end with '/')
     */
    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return url;
    }
}
