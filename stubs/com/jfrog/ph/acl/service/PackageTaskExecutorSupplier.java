// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import java.util.concurrent.AbstractExecutorService;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;

/**
 * Thread pools for the package handler's work.
 */
public interface PackageTaskExecutorSupplier {

    ConcurrentTaskExecutor getDefaultTaskExecutor();

    AbstractExecutorService createCustomTaskExecutor(int maxThreads);
}
