/*
 * Starts StandInCamera and StandInVideoService, then points ServerConfig and the tutorial video
 * system properties at them. It walks the app from MainActivity, drawing each screen to a PNG,
 * tapping the intro's start button and granting the benchmark's permission request. StartFlow.next
 * supplies the intent that opens the following screen, and the walk ends at HomeActivity or when
 * no next screen is started.
 */
package com.taltario.pi.solo.camera.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.taltario.net.http.ServerConfig;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.home.HomeActivity;
import com.taltario.pi.solo.camera.main.benchmark.BenchmarkActivity;
import com.taltario.pi.solo.camera.main.intro.IntroScreenActivity;
import com.taltario.stub.camera.StandInCamera;
import com.taltario.stub.video.StandInVideoService;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Starting the app"), not part of the tests: the stand-in camera, then the app from its
 * launcher through the screens it goes to, as a new user, with a screenshot of each in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        StandInCamera camera = new StandInCamera(new File("target/stand-in-camera")).start(0, 0);
        ServerConfig.setServerAddress("127.0.0.1");
        ServerConfig.setPort(camera.eventPort());
        StandInVideoService videos = new StandInVideoService(new File("stubs/tutorial-videos")).start(0);
        System.setProperty("tutorial_video_list_url", videos.url("tutorial"));
        System.setProperty("tutorial_video_list_url_china", videos.url("tutorial_china"));
        StartFlow.decodeVideos();
        new File("target/screens").mkdirs();

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // i numbers the screenshots from 1; screen becomes null when StartFlow.next gives up
        // without finding a started activity.
        for (int i = 1; screen != null; i++) {
            shoot(screen, i);
            // Checked after the shot, so the home screen is captured too.
            if (screen instanceof HomeActivity)
                break;
            if (screen instanceof IntroScreenActivity)
                screen.findViewById(R.id.mStartButton).performClick();
            if (screen instanceof BenchmarkActivity)
                StartFlow.answerPermissions(screen, true);
            Intent next = StartFlow.next(screen);
            screen = next == null ? null : StartFlow.open(next);
        }
    }

    private static void shoot(Activity screen, int index) throws Exception {
        View view = screen.getWindow().getDecorView();
        // Measures and lays out at a fixed 480 x 800 before drawing, so the bitmap holds the decor
        // view's full content at that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, a first screen of class MainActivity becomes
        // target/screens/01-MainActivity.png; the two-digit index keeps the files in visit order.
        String name = String.format("target/screens/%02d-%s.png", index, screen.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + index + ": " + name);
    }
}
