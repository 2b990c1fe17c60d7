/*
 * Bounded queue of H.264 frames between a producer calling put() and a consumer blocking in
 * take(), which drops frames as it fills up.
 */
package com.taltario.ive.live;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class FrameQueue {
    private static final String TAG = "FrameQueue";
    private int size = 10;
    private LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>(size);

    public FrameQueue(int size) {
        this.size = size;
        mQueue = new LinkedBlockingQueue<>(size);
    }

    /**
     * Returns the NAL type, the low 5 bits of the byte after a 4- or 3-byte start code, or 0 when
     * there is no start code.
     */
    private int getNaluType(byte[] frmData) {
        if (frmData[0] == 0 && frmData[1] == 0 && frmData[2] == 0 && 1 == frmData[3])
            return frmData[4] & 0x1f;
        else if (frmData[0] == 0 && frmData[1] == 0 && 1 == frmData[2])
            return frmData[3] & 0x1f;
        return 0;
    }

    public void clear() {
        mQueue.clear();
    }

    /**
     * With a size of 10: at 8 or more queued frames the frame is dropped; at 6 or 7 only NAL types
     * 7 and 5 are queued; below 6 every frame is queued. Dropped frames only produce a log line.
     */
    public void put(byte[] data) {
        try {
            int size = mQueue.size();
            if (size >= this.size - 2) {
                Log.e(TAG, "frame queue size = " + size + ", not insert");
            } else if (size >= this.size - 4) {
                if (getNaluType(data) == 7 || getNaluType(data) == 5) {
                    Log.e(TAG, "frame queue size = " + size + ", only insert I frame");
                    mQueue.put(data);
                }
            } else {
                mQueue.put(data);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until a frame is available; returns null if the wait is interrupted.
     */
    public byte[] take() {
        byte[] data = null;
        try {
            data = mQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return data;
    }
}
