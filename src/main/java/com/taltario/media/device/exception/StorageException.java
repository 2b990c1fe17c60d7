package com.taltario.media.device.exception;

import com.taltario.sdk.device.error.DeviceException;

/**
 * The phone has less usable space than the file to download needs.
 */
public class StorageException extends DeviceException {

    public StorageException(long totalSpace, long usableSpace, long freeSpace, long fileSize) {
        super("Not enough storage: usable " + usableSpace + " of " + totalSpace + " bytes (free " + freeSpace
                + "), file needs " + fileSize);
    }
}
