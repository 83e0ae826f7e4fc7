/*
 * Immutable holder for one storage size in bytes-agnostic units; Lombok adds getter, equals,
 * hashCode and toString.
 */
package org.talleto.storage.service;

import java.beans.ConstructorProperties;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class StorageMetric {

    long storageSize;

    @ConstructorProperties({ "storageSize" })
    public StorageMetric(long storageSize) {
        this.storageSize = storageSize;
    }
}
