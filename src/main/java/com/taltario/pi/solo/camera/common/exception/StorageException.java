package com.taltario.pi.solo.camera.common.exception;

import com.taltario.sdk.device.error.DeviceException;

/**
 * Checked; a download that does not fit gives it the storage figures, which its message logs.
 */
public class StorageException extends DeviceException {

    public StorageException(long totalSpace, long usableSpace, long freeSpace, long fileSize) {
        super("file " + fileSize + " bytes, usable " + usableSpace + ", free " + freeSpace + ", total " + totalSpace);
    }
}
