package org.talleto.repo.service;

import org.talleto.api.common.BasicStatusHolder;

/**
 * An exception that carries the status holder of the failed repository operation.
 */
interface StatusException {

    BasicStatusHolder getStatusHolder();
}
