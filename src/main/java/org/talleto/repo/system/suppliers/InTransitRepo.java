/*
 * In-transit system repository, using the generic SystemRepoBase configuration unchanged.
 */
package org.talleto.repo.system.suppliers;

public class InTransitRepo extends SystemRepoBase{
}
