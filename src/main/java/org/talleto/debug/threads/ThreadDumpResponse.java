package org.talleto.debug.threads;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Thread dumps of this server and, when asked, of the other nodes.
 */
@Getter
public class ThreadDumpResponse {
    private final List<SingleThreadDump> threadDumps = new ArrayList<>();

    public void addSingleThreadDump(SingleThreadDump threadDump) {
        threadDumps.add(threadDump);
    }

    public void addAllThreadDumps(List<SingleThreadDump> dumps) {
        if (dumps != null) {
            threadDumps.addAll(dumps);
        }
    }
}
