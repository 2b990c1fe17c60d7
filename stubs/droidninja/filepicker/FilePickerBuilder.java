// Stand-in for the droidninja FilePicker builder (not served), under the scrambled names the screens call: opens
// FilePickerActivity, which answers request 233 with the chosen paths under "SELECTED_PHOTOS".
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

public class FilePickerBuilder {

    /** Request code the picker answers with. */
    public static final int REQUEST_CODE_PHOTO = 233;

    private int maxCount = 1;
    private boolean videos;
    private boolean images = true;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    /** setMaxCount */
    public FilePickerBuilder a(int count) {
        maxCount = count;
        return this;
    }

    /** setActivityTheme */
    public FilePickerBuilder b(int themeRes) {
        return this;
    }

    /** enableVideoPicker */
    public FilePickerBuilder a(boolean enabled) {
        videos = enabled;
        return this;
    }

    /** enableImagePicker */
    public FilePickerBuilder b(boolean enabled) {
        images = enabled;
        return this;
    }

    /** enableCameraSupport: the stand-in has no camera capture. */
    public FilePickerBuilder c(boolean enabled) {
        return this;
    }

    /** pickPhoto */
    public void a(Activity activity) {
        Intent intent = new Intent(activity, FilePickerActivity.class)
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
                .putExtra(FilePickerActivity.EXTRA_IMAGES, images)
                .putExtra(FilePickerActivity.EXTRA_VIDEOS, videos);
        activity.startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }
}
