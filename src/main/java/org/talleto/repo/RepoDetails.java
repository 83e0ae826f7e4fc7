/*
 * Empty interface with no members, so implementing it requires no methods.
 */
package org.talleto.repo;

public interface RepoDetails {
}
