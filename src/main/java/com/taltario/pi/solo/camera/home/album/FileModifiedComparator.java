/*
 * Orders File objects by last-modified time, oldest first for DIRECTION_ASC or newest first for
 * DIRECTION_DESC, with equal times comparing as 0.
 */
package com.taltario.pi.solo.camera.home.album;

import java.io.File;
import java.util.Comparator;

public class FileModifiedComparator implements Comparator {
    private SortDirection direction;

    public FileModifiedComparator(SortDirection direction) {
        this.direction = direction;
    }

    public int compareFiles(File file1, File file2) {
        int result = -1;
        switch (direction) {
            case DIRECTION_ASC:
                // Example: times 200 and 100 give 1 here, so the file modified at 100 sorts first;
                // in descending mode the same pair gives -1.
                result = file1.lastModified() > file2.lastModified() ? 1
                        : (file1.lastModified() < file2.lastModified() ? -1 : 0);
                break;
            case DIRECTION_DESC:
                result = file1.lastModified() > file2.lastModified() ? -1
                        : (file1.lastModified() < file2.lastModified() ? 1 : 0);
                break;
            // A null direction never reaches this branch, because switching on a null enum throws
            // NullPointerException.
            default:
                result = 0;
        }
        return result;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // Both arguments are cast to File, so a list holding any other type throws
        // ClassCastException while sorting.
        return compareFiles((File) obj1, (File) obj2);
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
