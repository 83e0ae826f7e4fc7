// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore;

/**
 * Totals of the binary store: how many binaries it holds and their size in bytes.
 */
public class BinariesInfo {

    private long binariesCount;
    private long binariesSize;

    public BinariesInfo() {
    }

    public BinariesInfo(long binariesCount, long binariesSize) {
        this.binariesCount = binariesCount;
        this.binariesSize = binariesSize;
    }

    public long getBinariesCount() {
        return binariesCount;
    }

    public void setBinariesCount(long binariesCount) {
        this.binariesCount = binariesCount;
    }

    public long getBinariesSize() {
        return binariesSize;
    }

    public void setBinariesSize(long binariesSize) {
        this.binariesSize = binariesSize;
    }

    @Override
    public String toString() {
        return "BinariesInfo{binariesCount=" + binariesCount + ", binariesSize=" + binariesSize + "}";
    }
}
