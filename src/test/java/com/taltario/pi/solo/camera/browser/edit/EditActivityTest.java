package com.taltario.pi.solo.camera.browser.edit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltario.media.type.MediaType;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The photo editor, opened from Browse with the photo list and the index of the photo to edit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    private EditActivity activity;

    @Before
    public void openPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PreferencesHelper(app);
        File photo = new File(app.getCacheDir(), "PHOTO_20190102030405.jpg");
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        PiSoloMediaFile media = new PiSoloMediaFile(photo.getName(), MediaType.PHOTO, photo.toURI());
        media.setLocal(true);
        media.setLocalFile(photo);
        ArrayList<PiSoloMediaFile> list = new ArrayList<>();
        list.add(media);
        Intent intent = new Intent(app, EditActivity.class).putExtra("REQUEST_FILE_LIST", list).putExtra("REQUEST_CURRENT_INDEX", 0);
        activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openedPhotoShowsTheImageToolsOnly() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mImageToolControlBarPlaceHolder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mRegularFilterControlBarPlaceHolder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mRotateFramgmentPlaceHolder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mSaveBtn).getVisibility());
    }

    @Test
    public void adjustingBrightnessShowsTheValueAndOffersSave() {
        ((SeekBar) activity.findViewById(R.id.mBrightnessSeekBar)).setProgress(120);
        assertEquals("20", ((TextView) activity.findViewById(R.id.mBrightnessTextView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mSaveBtn).getVisibility());
    }
}
