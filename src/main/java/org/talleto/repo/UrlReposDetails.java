/*
 * An interface with no members, so implementing it adds no methods to a class.
 */
package org.talleto.repo;

public interface UrlReposDetails {
}
