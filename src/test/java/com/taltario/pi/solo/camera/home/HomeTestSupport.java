package com.taltario.pi.solo.camera.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.home.album.AlbumRecyclerViewFragment;
import com.taltario.pi.solo.camera.home.album.AlbumSectionItem;
import com.taltario.pi.solo.camera.home.settings.SettingItem;
import com.taltario.pi.solo.camera.home.settings.SettingSection;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.net.http.ServerConfig;
import com.taltario.pi.solo.camera.common.CameraConnectivityActivity;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.firmware.FirmwareUpgradeService;
import com.taltario.stub.camera.StandInCamera;
import com.taltario.stub.video.StandInVideoService;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared setup of the Home tests, as a rule: the stand-in camera on this machine (port 80, as the app's camera URL has it)
 * on a card folder of its own, then HomeActivity once the test starts it; all stopped after the test.
 */
class HomeTestSupport extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    StandInCamera camera;
    final String address = "127.0." + (1 + new java.util.Random().nextInt(250)) + "." + (2 + new java.util.Random().nextInt(250));
    ActivityController<HomeActivity> controller;
    HomeActivity activity;
    private StandInVideoService videos;

    @Override
    protected void before() throws Throwable {
        folder.create();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 80 on a loopback address of its own (runs side by side do not clash), and none of the state earlier tests leave.
        camera = new StandInCamera(folder.newFolder("sdcard")).start(address, 80, 0);
        ServerConfig.setServerAddress(address);
        resetStatics();
        ServerConfig.setPort(camera.eventPort());
        // What MyApplication sets up; the first-use tutorial is taken as seen.
        new PreferencesHelper(RuntimeEnvironment.getApplication()).setBrowseVideoTutorialConfirmed(true);
        new com.taltario.pi.solo.camera.util.AppInitializer(RuntimeEnvironment.getApplication());
    }

    /** The stand-in tutorial video service, where the app's feed points. */
    void tutorialVideos() throws Exception {
        videos = new StandInVideoService(new File("stubs/tutorial-videos")).start(0);
        System.setProperty("tutorial_video_list_url", videos.url("tutorial"));
    }

    /** Starts HomeActivity. */
    HomeTestSupport start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        return this;
    }

    /** The phone's album folder, with the given number of photos in it, a second apart, the newest first in name order. */
    static File phoneAlbum(int photos) throws Exception {
        File dir = FileDownloader.getStorageDirectory(true);
        dir.mkdirs();
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
        long t = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < photos; i++) {
            Files.write(new File(dir, "capture_" + stamp.format(new Date(t + i * 1000L)) + ".jpg").toPath(), new byte[10 + i]);
        }
        return dir;
    }

    /** The phone joins the camera's Wi-Fi Direct group: the socket connects, and Home checks the camera's firmware, battery and card. */
    void connect() throws InterruptedException {
        activity.onNetworkChange(3);
        waitFor(HomeActivity::isSocketConnected);
    }

    /** The view of the Home child fragment in the given container. */
    View child(int containerId) {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        return home.getChildFragmentManager().findFragmentById(containerId).getView();
    }

    /** The album fragment on the given tab (0 = camera, 1 = phone), shown after Home's own switch to the phone's tab (300 ms after start). */
    AlbumRecyclerViewFragment album(int tab) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        ViewPager pager = home.getChildFragmentManager().findFragmentById(R.id.mAlbumFragmentPlaceHolder).getView().findViewById(R.id.mAlbumViewPager);
        pager.setCurrentItem(tab);
        return (AlbumRecyclerViewFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
    }

    /** The media files the album lists (day headers left out). */
    static List<PiSoloMediaFile> files(AlbumRecyclerViewFragment album) {
        RecyclerView list = album.getView().findViewById(R.id.mRecyclerView);
        List<PiSoloMediaFile> files = new ArrayList<>();
        for (Object row : ((BaseQuickAdapter) list.getAdapter()).getData()) {
            if (!((AlbumSectionItem) row).isHeader) {
                files.add(((AlbumSectionItem) row).t);
            }
        }
        return files;
    }

    /** Scrolls the album to its end, as the user does to see the next page. */
    static boolean scrollToEnd(AlbumRecyclerViewFragment album) {
        RecyclerView list = album.getView().findViewById(R.id.mRecyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return true;
    }

    /** Shows the settings list and taps the row with the given label. */
    void tapSetting(int label) throws InterruptedException {
        activity.findViewById(R.id.mSettingMode).performClick();
        RecyclerView list = child(R.id.mSettingFragmentPlaceHolder).findViewById(R.id.mSettingRecyclerView);
        String text = activity.getString(label);
        waitFor(() -> list.isShown());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int row = i;
            View title = scrollTo(list, row).itemView.findViewById(R.id.mSettingItemTitle);
            if (title != null && text.equals(((TextView) title).getText().toString())) {
                // A camera row answers taps once the camera's state it shows has been read.
                waitFor(((SettingItem) ((SettingSection) ((BaseQuickAdapter) list.getAdapter()).getData().get(row)).t)::hasValue);
                scrollTo(list, row).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Scrolls the list to the row, and gives the row's view holder once it is laid out. */
    static RecyclerView.ViewHolder scrollTo(RecyclerView list, int row) throws InterruptedException {
        waitFor(() -> {
            if (list.findViewHolderForAdapterPosition(row) != null) {
                return true;
            }
            // A camera reading that comes in meanwhile rebinds the list, and the scroll may be lost with it.
            list.scrollToPosition(row);
            return false;
        });
        return list.findViewHolderForAdapterPosition(row);
    }

    /** Picks an entry of the list dialog showing, then confirms it. */
    static void choose(int index) throws InterruptedException {
        MaterialDialog list = shown(d -> d.getRecyclerView() != null && d.getRecyclerView().findViewHolderForAdapterPosition(index) != null);
        list.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
        list.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** A material dialog showing that matches, wherever it is: another (the firmware offer) may show over it. */
    static MaterialDialog shown(Predicate<MaterialDialog> match) throws InterruptedException {
        MaterialDialog[] found = new MaterialDialog[1];
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MaterialDialog && d.isShowing()
                && match.test(found[0] = (MaterialDialog) d)));
        return found[0];
    }

    /** Picks a menu item of the fragment. */
    static void menu(Fragment fragment, int id) {
        fragment.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** The newest material dialog still showing, or null. */
    static MaterialDialog dialog() {
        MaterialDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()) {
                found = (MaterialDialog) d;
            }
        }
        return found;
    }

    /** Its title and content. */
    static String dialogText() {
        MaterialDialog d = dialog();
        return d == null ? "" : d.getTitleView().getText() + "|" + (d.getContentView() == null ? "" : d.getContentView().getText());
    }

    /** Runs the main looper until the condition holds (the camera answers on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    protected void after() {
        try {
            if (controller != null) {
                activity.disconnectSocket();
                controller.pause().stop().destroy();
            }
            camera.stop();
            if (videos != null) {
                videos.stop();
            }
            resetStatics();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            folder.delete();
        }
    }

    /** The app's static state a test leaves: the network type, the firmware folder, the phone's album folder (kept from an earlier test's storage), ButterKnife's click debounce. */
    private static void resetStatics() throws Exception {
        CameraConnectivityActivity.networkType = 0;
        java.lang.reflect.Field dir = FirmwareUpgradeService.class.getDeclaredField("firmwareDir");
        dir.setAccessible(true);
        dir.set(null, null);
        for (Class<?> owner : new Class<?>[] {FileDownloader.class, PreferencesHelper.class}) {
            java.lang.reflect.Field folder = owner.getDeclaredField(owner == FileDownloader.class ? "storageDir" : "appDirectory");
            folder.setAccessible(true);
            folder.set(null, null);
        }
        java.lang.reflect.Field debounce = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
    }
}
