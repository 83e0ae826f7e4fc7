/*
 * Builds a text dump of every live thread from the platform ThreadMXBean. getSingleThreadDump
 * takes one snapshot and passes each ThreadInfo to appendThread. appendThread writes a header
 * line, then the stack frames with the monitors held at each frame, then the held synchronizers.
 * When the JVM reports deadlocked threads, their count is added at the end.
 */
package org.talleto.util;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Instant;

/**
 * Thread dumps of this JVM.
 */
public final class ThreadDumpUtils {

    private ThreadDumpUtils() {
    }

    /**
     * One dump of all threads, with their states, locks and full stack traces, in the usual
     * jstack-like text form.
     */
    public static String getSingleThreadDump() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Monitor and synchronizer details are requested only when the JVM supports them;
        // otherwise the lock arrays read later come back empty.
        ThreadInfo[] threads = threadBean.dumpAllThreads(threadBean.isObjectMonitorUsageSupported(),
                threadBean.isSynchronizerUsageSupported());
        StringBuilder dump = new StringBuilder("Thread dump at ").append(Instant.now()).append("\n\n");
        for (ThreadInfo thread : threads) {
            appendThread(dump, thread);
        }
        // findDeadlockedThreads returns null when no thread is deadlocked, hence both checks; only
        // the count is written, not the thread ids.
        long[] deadlocked = threadBean.findDeadlockedThreads();
        if (deadlocked != null && deadlocked.length > 0) {
            dump.append("Deadlocked threads: ").append(deadlocked.length).append('\n');
        }
        return dump.toString();
    }

    private static void appendThread(StringBuilder dump, ThreadInfo thread) {
        dump.append('"').append(thread.getThreadName()).append('"')
                .append(thread.isDaemon() ? " daemon" : "")
                .append(" prio=").append(thread.getPriority())
                .append(" Id=").append(thread.getThreadId())
                .append(' ').append(thread.getThreadState());
        // The lock name is present only when the thread is blocked or waiting on something. The
        // owner is present only when another thread holds that lock.
        if (thread.getLockName() != null) {
            dump.append(" on ").append(thread.getLockName());
        }
        if (thread.getLockOwnerName() != null) {
            dump.append(" owned by \"").append(thread.getLockOwnerName()).append("\" Id=")
                    .append(thread.getLockOwnerId());
        }
        dump.append('\n');
        StackTraceElement[] stack = thread.getStackTrace();
        MonitorInfo[] monitors = thread.getLockedMonitors();
        // The inner loop scans every held monitor for every frame, so a monitor is printed only at
        // the frame whose index matches.
        for (int i = 0; i < stack.length; i++) {
            dump.append("\tat ").append(stack[i]).append('\n');
            for (MonitorInfo monitor : monitors) {
                // getLockedStackDepth is the index of the frame that entered the monitor, so each
                // lock is printed under the frame that took it; depth 0 is the top frame.
                if (monitor.getLockedStackDepth() == i) {
                    dump.append("\t-  locked ").append(monitor).append('\n');
                }
            }
        }
        LockInfo[] synchronizers = thread.getLockedSynchronizers();
        if (synchronizers.length > 0) {
            dump.append("\n\tLocked synchronizers:\n");
            for (LockInfo synchronizer : synchronizers) {
                dump.append("\t- ").append(synchronizer).append('\n');
            }
        }
        dump.append('\n');
    }
}
