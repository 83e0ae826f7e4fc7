package org.talleto.repo.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Interface for executing Http Request.
 */
public interface CloseableHttpExecute {
    /**
     * Executes an Http Request and return a CloseableHttpResponse
     *
     * @param method The HTTP method to execute.
     * @return CloseableHttpResponse
     */
    CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException;
}
