/*
 * Plugin action with a single callback, beforeRemoteInfoRequest, which receives the request and
 * its repository path.
 */
package org.talleto.addon.plugin.download;

import org.talleto.addon.plugin.PluginAction;
import org.talleto.repo.RepoPath;
import org.talleto.request.Request;

public interface BeforeRemoteInfoRequestAction extends PluginAction {
    void beforeRemoteInfoRequest(Request request, RepoPath repoPath);
}
