package org.talleto.traffic.mbean;

/**
 * Interface for traffic MBean.
 */
public interface TrafficMBean
{
    /**
     * Returns the total size of accumulated download data within the specified time range.
     *
     * @param from the start of the time range
     * @param to the end of the time range
     * @return the total accumulated download size
     */
    long getAccumulatedDownloadSize(long from, long to);

    /**
     * Returns the total size of accumulated upload data within the specified time range.
     *
     * @param from the start of the time range
     * @param to the end of the time range
     * @return the total accumulated upload size
     */
    long getAccumulatedUploadSize(long from, long to);
}
