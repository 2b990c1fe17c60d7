/*
 * Orders media files by the millisecond value of their dates, oldest first for DIRECTION_ASC or
 * newest first for DIRECTION_DESC, with equal dates comparing as 0.
 */
package com.taltario.pi.solo.camera.home.album;

import java.util.Comparator;

import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

public class MediaDateComparator implements Comparator {
    private SortDirection direction;

    public MediaDateComparator(SortDirection direction) {
        this.direction = direction;
    }

    public int compareByDate(PiSoloMediaFile media1, PiSoloMediaFile media2) {
        int result = -1;
        // A null direction throws NullPointerException at this switch instead of falling to the
        // default.
        switch (direction) {
            case DIRECTION_ASC:
                // Example: dates of 5000 and 3000 ms give 1 here, placing the 3000 ms file first;
                // descending mode returns -1 for the same pair.
                result = media1.getDate().getTime() > media2.getDate().getTime() ? 1
                        : (media1.getDate().getTime() < media2.getDate().getTime() ? -1 : 0);
                break;
            case DIRECTION_DESC:
                result = media1.getDate().getTime() > media2.getDate().getTime() ? -1
                        : (media1.getDate().getTime() < media2.getDate().getTime() ? 1 : 0);
                break;
            default:
                result = 0;
        }
        return result;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // Both arguments are cast to PiSoloMediaFile, so a list holding any other type throws
        // ClassCastException while sorting.
        return compareByDate((PiSoloMediaFile) obj1, (PiSoloMediaFile) obj2);
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    public enum SortDirection {
        DIRECTION_ASC,
        DIRECTION_DESC;

        private SortDirection() {
        }
    }
}
