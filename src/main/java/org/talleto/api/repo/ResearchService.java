package org.talleto.api.repo;

/**
 * Research of artifacts across repositories; handed to remote repositories when they are built.
 */
public interface ResearchService {
}
