// Stand-in for the droidninja FilePicker's picker screen (not served): lists the stored images/videos and returns the picked paths.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * One row per image (and/or video) path that the media store holds, newest first. Tapping rows
 * picks them; when as many as allowed are picked, they go back under "SELECTED_PHOTOS".
 */
public class FilePickerActivity extends Activity {
    static final String EXTRA_MAX_COUNT = "droidninja.filepicker.MAX_COUNT";
    static final String EXTRA_THEME = "droidninja.filepicker.THEME";
    static final String EXTRA_VIDEOS = "droidninja.filepicker.VIDEOS";
    static final String EXTRA_IMAGES = "droidninja.filepicker.IMAGES";

    private final ArrayList<String> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent options = getIntent();
        if (options.hasExtra(EXTRA_THEME)) {
            setTheme(options.getIntExtra(EXTRA_THEME, 0));
        }
        super.onCreate(savedInstanceState);
        final ArrayList<String> paths = new ArrayList<>();
        if (options.getBooleanExtra(EXTRA_IMAGES, true)) {
            addPaths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths);
        }
        if (options.getBooleanExtra(EXTRA_VIDEOS, false)) {
            addPaths(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, paths);
        }
        final int maxCount = options.getIntExtra(EXTRA_MAX_COUNT, 1);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener((parent, view, position, id) -> {
            picked.add(paths.get(position));
            if (picked.size() >= maxCount) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
                finish();
            }
        });
        setContentView(list);
    }

    private void addPaths(Uri collection, ArrayList<String> paths) {
        try (Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
    }
}
