package org.talleto.storage.db.repo.entity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A row of the repository configs table: the repository key, its details type (lower-case: local, remote,
 * virtual, federated, release bundle), package type, creation and modification time (epoch millis), the
 * revision that every update raises, and the configuration as JSON (the info blob). Rows are equal when their
 * keys are.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "repositoryInfoBlob")
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class DbRepositoryConfig {
    @EqualsAndHashCode.Include
    private String key;
    private String type;
    private String packageType;
    private long created;
    private long modified;
    private long revision;
    private byte[] repositoryInfoBlob;
}
