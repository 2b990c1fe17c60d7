package com.taltario.pi.solo.camera.common.exception;

/**
 * Checked; a download that does not fit gives it the storage figures, which its message logs.
 */
public class StorageException extends Exception {

    public StorageException(long totalSpace, long usableSpace, long freeSpace, long fileSize) {
        super("file " + fileSize + " bytes, usable " + usableSpace + ", free " + freeSpace + ", total " + totalSpace);
    }
}
