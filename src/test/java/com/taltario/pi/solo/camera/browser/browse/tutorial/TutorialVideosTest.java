/*
 * Tests the tutorial video lists fed by a StandInVideoService, which serves from
 * stubs/tutorial-videos. Its URL reaches the app through the system property
 * tutorial_video_list_url, set in setUp and cleared in tearDown. The Host fragment plays Browse's
 * part: it embeds a TutorialVideoRecyclerViewFragment, loads the videos through AppInitializer,
 * passes null to the list on error and loads again on retry. Each test reads a row through row(),
 * which forces a layout so the RecyclerView has bound views. The Home dialog test instead fills a
 * TutorialVideoRecyclerViewDialogFragment with a blocking fetch before showing it.
 */
package com.taltario.pi.solo.camera.browser.browse.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.common.TutorialVideoRecyclerViewDialogFragment;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.util.AppInitializer;
import com.taltario.stub.video.StandInVideoService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The tutorial video lists of Home (dialog) and Browse's help, fed by the stand-in video service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TutorialVideosTest {
    /**
     * Replaced by the retry test with a fresh instance, so tearDown stops whichever service is
     * current.
     */
    private StandInVideoService service;
    private FragmentActivity activity;

    /** Browse's part: hosts the list and, like Browse, loads the videos again on retry. */
    public static class Host extends Fragment implements TutorialVideoRecyclerViewFragment.TutorialVideoRecyclerListener {
        /**
         * Created together with the host; the tests reach into its mRecyclerView directly.
         */
        final TutorialVideoRecyclerViewFragment list = new TutorialVideoRecyclerViewFragment();
        /**
         * Collects, in order, every video passed to onTutorialVideoSelected; the tap test reads
         * entry 0.
         */
        final List<YoutubeVideo> selected = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            // The child fragment transaction needs a container id to target. The frame is given
            // mRecyclerView + 1 for that.
            frame.setId(R.id.mRecyclerView + 1);
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // commitNow adds the list synchronously, so it exists before showBrowseList calls
            // load.
            getChildFragmentManager().beginTransaction().add(view.getId(), list).commitNow();
        }

        void load() {
            // An error is turned into setVideos(null). The unreachable-service test relies on this
            // to get the retry row.
            AppInitializer.getInstance().getTutorialVideos("en-US").subscribe(list::setVideos, e -> list.setVideos(null));
        }

        @Override public void onTutorialVideoSelected(YoutubeVideo video) { selected.add(video); }
        /**
         * The retry test starts a new service and updates the URL property before this reload
         * runs.
         */
        @Override public void onRetryRequested() { load(); }
        @Override public void onTutorialDismissed() { }
        @Override public void onSettingsRequested() { }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PreferencesHelper(app);
        // Neither object is kept. Later code reaches AppInitializer only through getInstance.
        new AppInitializer(app);
        service = new StandInVideoService(new File("stubs/tutorial-videos")).start(0);
        System.setProperty("tutorial_video_list_url", service.url("tutorial"));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.stop();
        System.clearProperty("tutorial_video_list_url");
    }

    private Host showBrowseList() {
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        host.load();
        // Runs pending main-looper tasks, so results posted to the main thread reach the list
        // before any row is read.
        ShadowLooper.idleMainLooper();
        return host;
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView creates its rows only during layout. Measuring and laying it out at
        // 480x800 lets findViewByPosition return a bound view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void browseHelpListsTheVideosInTheAskedLanguage() {
        Host host = showBrowseList();
        // Position 1 is the second video of the en-US list.
        TextView description = row(host.list.mRecyclerView, 1).findViewById(R.id.mDescription);
        assertEquals("Choose a mode and press the shutter to take a 360 photo or video.", description.getText().toString());
    }

    @Test
    public void homeDialogListsTheVideosInTheAskedLanguage() {
        TutorialVideoRecyclerViewDialogFragment dialog = TutorialVideoRecyclerViewDialogFragment.newInstance();
        // blockingGet waits for the service call on the test thread, so the dialog already has its
        // items when it is shown.
        dialog.setItems(AppInitializer.getInstance().getTutorialVideos("zh-TW").blockingGet());
        dialog.show(activity.getSupportFragmentManager(), "dd");
        ShadowLooper.idleMainLooper();
        RecyclerView list = dialog.getDialog().findViewById(R.id.mRecyclerView);
        assertEquals("開啟相機，並以 Wi-Fi 將手機連上相機。", ((TextView) row(list, 0).findViewById(R.id.mDescription)).getText().toString());
    }

    @Test
    public void tappingAVideoHandsItOnWithItsSource() {
        Host host = showBrowseList();
        row(host.list.mRecyclerView, 0).performClick();
        assertEquals("tutorial-connect", host.selected.get(0).videoId);
        assertEquals(YoutubeVideo.VideoSource.VIDEO_SOURCE_YOUTUBE, host.selected.get(0).source);
    }

    @Test
    public void unreachableServiceShowsARetryThatLoadsTheVideos() throws Exception {
        // With the service stopped the request fails. The list gets null, and its row 0 shows the
        // retry control.
        service.stop();
        Host host = showBrowseList();
        View retry = row(host.list.mRecyclerView, 0).findViewById(R.id.mNoNetworkConfirmed);
        assertTrue(retry.isShown());
        // A new service may get a different URL, so the property is set again before retry
        // triggers load.
        service = new StandInVideoService(new File("stubs/tutorial-videos")).start(0);
        System.setProperty("tutorial_video_list_url", service.url("tutorial"));
        retry.performClick();
        ShadowLooper.idleMainLooper();
        TextView description = row(host.list.mRecyclerView, 0).findViewById(R.id.mDescription);
        assertEquals("Turn on the camera and connect the phone to it over Wi-Fi.", description.getText().toString());
    }
}
