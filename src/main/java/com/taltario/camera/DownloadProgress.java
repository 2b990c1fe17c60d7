/*
 * Records free and total byte counts along with a block count, and reports how much of the total
 * is used.
 */
package com.taltario.camera;

import java.text.DecimalFormat;

public class DownloadProgress {
    private final DecimalFormat formatter = new DecimalFormat("#.##");
    private int blockCount;
    private long free;
    private long total;

    public DownloadProgress(long free, long total, int blockCount) {
        this.free = free;
        this.total = total;
        this.blockCount = blockCount;
    }

    public long getTotal() {
        return total;
    }

    public long getFree() {
        return free;
    }

    public float getUsedRatio(){
        // Returns 0 when total is 0 instead of dividing by zero; free 25 with total 100 gives
        // 0.75.
        return total == 0 ? 0.0f : (float) (total - free) / total;
    }
}
