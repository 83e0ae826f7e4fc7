/*
 * Mutable holder for one path string; the no-argument constructor leaves it null until the setter
 * is called.
 */
package org.talleto.addon.plugin.download;

import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class PathCtx {
    @Setter
    private String path;

    public PathCtx(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

}
