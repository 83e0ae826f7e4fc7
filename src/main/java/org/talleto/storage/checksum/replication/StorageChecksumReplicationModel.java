/*
 * Transfer object: daysToTrust is read on update, and trustUntil is filled as formatted text on
 * read.
 */
package org.talleto.storage.checksum.replication;

import lombok.Data;

@Data
public class StorageChecksumReplicationModel {

    private Boolean checkBinaryExistenceAllowed;
    private Integer daysToTrust;
    private String trustUntil;
}
