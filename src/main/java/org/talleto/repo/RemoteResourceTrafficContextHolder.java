/*
 * Reports a total count of bytes read and a remote IP string.
 */
package org.talleto.repo;

public interface RemoteResourceTrafficContextHolder
{
    long getTotalBytesRead();

    String getRemoteIp();
}
