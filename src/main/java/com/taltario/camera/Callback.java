/*
 * Holds a storage status: full and warning flags, total and free byte counts, a ready flag and a
 * percentage, plus a byte-to-megabyte helper.
 */
package com.taltario.camera;

public class Callback {
    public static float toMegabytes(long bytes){
        // Divides by 1024 twice, so 1048576 bytes gives 1.0 and 524288 gives 0.5.
        return bytes / 1024.0F / 1024.0F;
    }
    private boolean full;
    private boolean warning;
    private long totalBytes;
    private long freeBytes;
    private boolean ready;
    /**
     * Stored as given; no method here derives it from the byte counts.
     */
    private int percent;

    public void setPercent(int percent) {
        this.percent = percent;
    }
    public void setFreeBytes(long freeBytes) {
        this.freeBytes = freeBytes;
    }
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    public boolean isReady() {
        return ready;
    }
    public long getTotalBytes() {
        return totalBytes;
    }
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }
    public void setFull(boolean full) {
        this.full = full;
    }
    public int getPercent() {
        return percent;
    }
    public void setWarning(boolean warning) {
        this.warning = warning;
    }
    public boolean isFull() {
        return full;
    }
    public boolean isWarning() {
        return warning;
    }
}
