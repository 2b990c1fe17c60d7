// Stand-in for the droidninja FilePicker builder (not served), under the letter names the screens call; picks through Android's own content chooser.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

public class FilePickerBuilder {

    /** Request code the picker answers with. */
    public static final int REQUEST_CODE_PHOTO = 233;

    private int maxCount = 1;
    private boolean videoPicker;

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
        videoPicker = enabled;
        return this;
    }

    /** showGifs */
    public FilePickerBuilder b(boolean show) {
        return this;
    }

    /** enableCameraSupport */
    public FilePickerBuilder c(boolean enabled) {
        return this;
    }

    /** pickPhoto: opens the system picker for images (and videos when enabled). */
    public void a(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(videoPicker ? "*/*" : "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        activity.startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }
}
