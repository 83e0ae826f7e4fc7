package org.talleto.storage.db.devopsagent.requestlog.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.devopsagent.requestlog.dao.OutboundRequestLogDao;
import org.talleto.storage.db.devopsagent.requestlog.entity.OutboundRequestLogRow;
import org.springframework.stereotype.Service;

/**
 * The request logs of the devops agent, switched on with the devops troubleshooting setting. Outbound requests
 * (handed over by the remote repositories' HTTP interceptor) wait in a bounded buffer until the flush job writes
 * them; when the buffer is full, new rows are dropped. Nothing in the program hands it inbound requests.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RequestLogServiceImpl implements RequestLogService, OutboundRequestLogService {

    static final int MAX_BUFFERED = 100_000;

    private final OutboundRequestLogDao outboundDao;
    private final BlockingQueue<OutboundRequestLogRow> outbound = new LinkedBlockingQueue<>(MAX_BUFFERED);

    @Override
    public boolean isFeatureEnabled() {
        return ConstantValues.devopsTroubleshootingEnabled.getBoolean();
    }

    @Override
    public void enqueueOutbound(OutboundRequestLogRow row) {
        if (!outbound.offer(row)) {
            log.debug("agentic_api.request_logs.outbound_buffer_full dropped url={}", row.requestUrl());
        }
    }

    @Override
    public void flush() {
        List<OutboundRequestLogRow> rows = new ArrayList<>();
        outbound.drainTo(rows);
        if (rows.isEmpty()) {
            return;
        }
        try {
            outboundDao.insertBatch(rows);
        } catch (SQLException e) {
            throw new StorageException("Could not write " + rows.size() + " outbound request log rows: "
                    + e.getMessage(), e);
        }
    }
}
