// Stand-in for the droidninja FilePicker's FilePickerBuilder (not served): opens FilePickerActivity for a result.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Collects the picker's options and starts the picker
 * with request code 233; the picked paths come back in the extra "SELECTED_PHOTOS".
 */
public class FilePickerBuilder {
    public static final int REQUEST_CODE_PHOTO = 233;

    private final Intent options = new Intent();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    /** How many files may be picked. */
    public FilePickerBuilder setMaxCount(int maxCount) {
        options.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        return this;
    }

    /** The picker screen's theme. */
    public FilePickerBuilder setActivityTheme(int theme) {
        options.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        return this;
    }

    /** Whether videos are offered. */
    public FilePickerBuilder enableVideoPicker(boolean videos) {
        options.putExtra(FilePickerActivity.EXTRA_VIDEOS, videos);
        return this;
    }

    /** Whether images are offered. */
    public FilePickerBuilder enableImagePicker(boolean images) {
        options.putExtra(FilePickerActivity.EXTRA_IMAGES, images);
        return this;
    }

    /** Whether a camera tile is offered; the stand-in lists stored files only. */
    public FilePickerBuilder enableCameraSupport(boolean camera) {
        return this;
    }

    /** Opens the picker for the activity's result. */
    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(new Intent(options).setClass(activity, FilePickerActivity.class), REQUEST_CODE_PHOTO);
    }
}
