// Stand-in for the outside federation-service client library: the members this program calls.
package org.jfrog.rtfs.dto.tasks;

/**
 * A task for the federation service to run.
 * The program only passes it on; it reads no member of it.
 */
public class TaskRequest {
}
