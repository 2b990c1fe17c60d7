/*
 * Holds two counts given at construction and two long values set afterwards, each exposed through
 * its own getter with no values derived.
 */
package com.taltario.pi.solo.camera.home.album.paging;

public class PagingWindow {
    private int maxItems;
    private int loadedCount;
    /**
     * Both start and end stay 0 until their setters run, because the constructor does not set
     * them.
     */
    private long start;
    private long end;

    public PagingWindow(int maxItems, int loadedCount) {
        this.maxItems = maxItems;
        this.loadedCount = loadedCount;

    }

    public int getFileCount() {
        return maxItems;
    }

    public void setLoadedCount(int loadedCount) {
        this.loadedCount = loadedCount;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public int getFileIndex() {
        return loadedCount;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getRemainingSize() {
        return start;
    }

    public long getFileSize() {
        return end;
    }
}
