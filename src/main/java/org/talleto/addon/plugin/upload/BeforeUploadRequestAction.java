/*
 * Plugin action with a single callback, beforeUploadRequest, which receives the request and its
 * repository path.
 */
package org.talleto.addon.plugin.upload;

import org.talleto.addon.plugin.PluginAction;
import org.talleto.repo.RepoPath;
import org.talleto.request.Request;

public interface BeforeUploadRequestAction extends PluginAction {

    void beforeUploadRequest(Request request, RepoPath repoPath);

}
