package org.talleto.repo.interceptor;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.talleto.request.RequestThreadLocal;

/**
 * A change made while serving a client request was triggered by the web UI when the request
 * addresses the UI's paths ("/ui/..."), otherwise by the REST API; a change outside a request
 * (a system flow) has no known trigger source.
 */
@Component
public class RepoEventTriggerSourceResolverImpl implements RepoEventTriggerSourceResolver {

    @Override
    public String resolve() {
        HttpServletRequest request = RequestThreadLocal.getRequest();
        if (request == null) {
            return null;
        }
        String path = StringUtils.removeStart(request.getRequestURI(), StringUtils.defaultString(request.getContextPath()));
        return StringUtils.startsWith(path, "/ui/") ? "UI" : "REST";
    }
}
