/*
 * Single-method abstraction that executes an Apache HttpClient request and hands back the
 * closeable response.
 */
package org.talleto.repo.remote.browse;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface HttpExecutor {

    CloseableHttpResponse executeMethod(HttpRequestBase request) throws IOException;

}
