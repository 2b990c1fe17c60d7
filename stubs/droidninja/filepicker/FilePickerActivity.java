// Stand-in for the droidninja FilePicker screen (not served): lists the phone's photos or videos (the public Pictures,
// DCIM and Movies folders, newest first); tapping files picks them, and the paths go back under "SELECTED_PHOTOS".
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FilePickerActivity extends Activity {
    static final String EXTRA_MAX_COUNT = "MAX_COUNT", EXTRA_IMAGES = "IMAGES", EXTRA_VIDEOS = "VIDEOS";
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";

    private final ArrayList<String> files = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean images = getIntent().getBooleanExtra(EXTRA_IMAGES, true);
        boolean videos = getIntent().getBooleanExtra(EXTRA_VIDEOS, false);
        for (String dir : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES}) {
            collect(Environment.getExternalStoragePublicDirectory(dir), images, videos);
        }
        files.sort((a, b) -> Long.compare(new File(b).lastModified(), new File(a).lastModified()));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
        list.setOnItemClickListener((parent, view, position, id) -> pick(files.get(position)));
        setContentView(list);
    }

    private void collect(File dir, boolean images, boolean videos) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            String name = f.getName().toLowerCase(Locale.US);
            if (f.isDirectory()) {
                collect(f, images, videos);
            } else if (images && name.matches(".*\\.(jpg|jpeg|png)") || videos && name.matches(".*\\.(mp4|mov)")) {
                files.add(f.getAbsolutePath());
            }
        }
    }

    /** Adds the file; once as many as asked for are picked, they go back to the caller. */
    public void pick(String path) {
        if (!selected.contains(path)) {
            selected.add(path);
        }
        if (selected.size() >= getIntent().getIntExtra(EXTRA_MAX_COUNT, 1)) {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_SELECTED_PHOTOS, selected));
            finish();
        }
    }
}
