// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.bridge;

import com.jfrog.bh.acl.consumer.model.BundleArtifactoryVersion;
import com.jfrog.sysconf.SysConfig;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * What the evidence part of the bundle library asks of the server.
 */
public interface EvidenceArtifactoryConsumerBridge {

    BundleArtifactoryVersion getRunningVersion();

    DbType getDatabaseType();

    long getNextDatabaseId();

    SysConfig getSysConfig();

    JdbcHelper getJdbcHelper();
}
