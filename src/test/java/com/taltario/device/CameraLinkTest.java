package com.taltario.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.taltario.camera.BatteryInfo;
import com.taltario.camera.Callback;
import com.taltario.camera.CameraApi;
import com.taltario.camera.DownloadProgress;
import com.taltario.camera.FirmwareChangelog;
import com.taltario.camera.FirmwareImage;
import com.taltario.camera.SelfieTimer;
import com.taltario.camera.WhiteBalance;
import com.taltario.device.http.CameraDevice;
import com.taltario.device.http.HttpFileService;
import com.taltario.media.file.MediaFile;
import com.taltario.media.type.MediaType;
import com.taltario.net.http.ServerConfig;
import com.taltario.pi.solo.camera.connectivity.ConnectionListener;
import com.taltario.pi.solo.camera.connectivity.PiSoloConnection;
import com.taltario.stub.camera.StandInCamera;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each job of the camera link, through DeviceManager and CameraDevice, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraLinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInCamera camera;
    private DeviceManager device;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh sdcard folder under the rule's temporary folder.
        camera = new StandInCamera(folder.newFolder("sdcard")).start(0, 0);
        ServerConfig.setServerAddress("127.0.0.1");
        ServerConfig.setPort(camera.eventPort());
        device = DeviceManager.getInstance(new CameraDevice(RuntimeEnvironment.getApplication(), camera.url()));
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    private CameraApi status() {
        // Every blocking call is bounded at 10 seconds, so a camera that never answers fails the
        // test instead of hanging it.
        return device.getCameraService().getDeviceStatus().timeout(10, TimeUnit.SECONDS).blockingGet();
    }

    private List<MediaFile> list(String photoCursor, String videoCursor) {
        return device.getFileService().listFiles(HttpFileService.createFileQuery(photoCursor, videoCursor))
                .timeout(10, TimeUnit.SECONDS).blockingGet();
    }

    private MediaFile takePhoto() {
        return device.getVideoService().takePhoto().timeout(10, TimeUnit.SECONDS).blockingGet();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, then asserts the condition once more so a
        // timeout fails rather than passing silently.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void readsStatusBatteryAndStorage() {
        // A battery value of -1 is expected to come back as charging, and the OVER temperature as
        // the warning state.
        camera.setBattery(-1);
        camera.setTemperature("OVER");
        // The photo's size in KB, rounded up: a 1500-byte file gives (1500 + 1023) / 1024 = 2, so
        // the expected storage total is 8*1024*1024 less 2, which is 8388606.
        long photoKb = (new File(new File(camera.root(), "Photo"), takePhoto().getName()).length() + 1023) / 1024;

        assertEquals(CameraApi.CameraOption.CAMERA_STATUS_STANDBY, status().getCameraStatus());
        BatteryInfo battery = device.getCameraService().getBatteryStatus().blockingGet();
        assertTrue(battery.isCharging());
        assertEquals(BatteryInfo.BatteryTemperature.BATTERY_TEMPERATURE_WARNING, battery.getTemperatureState());
        Callback storage = device.getCameraService().getStorageStatus().blockingGet();
        assertTrue(storage.isReady());
        assertEquals(8 * 1024 * 1024 - photoKb, storage.getTotalBytes());
    }

    @Test
    public void changesEachDeviceSetting() throws Exception {
        com.taltario.device.api.CameraService service = device.getCameraService();
        service.setAutoPowerOff(CameraApi.DeviceStatus.MINUTE_30).blockingAwait(10, TimeUnit.SECONDS);
        service.setCameraButtonMode(CameraApi.CameraButtonMode.CAMERA_BUTTON_SETTING_PHOTO_ONLY).blockingAwait(10, TimeUnit.SECONDS);
        service.setSuspendTime(CameraApi.DeviceStorage.MINUTE_5).blockingAwait(10, TimeUnit.SECONDS);
        service.setRecordingResolution(CameraApi.DeviceFirmware.RESOLUTION_1080).blockingAwait(10, TimeUnit.SECONDS);
        service.setPassword("12345678").blockingAwait(10, TimeUnit.SECONDS);
        // Setting the clock a day back is checked through the next photo's name, which carries the
        // camera's date.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        service.setDeviceTime(yesterday.getTime()).blockingAwait(10, TimeUnit.SECONDS);

        CameraApi status = status();
        // Each setter is read back through status(), one getter per setting.
        assertEquals(CameraApi.DeviceStatus.MINUTE_30, status.getBatteryStatus());
        assertEquals(CameraApi.CameraButtonMode.CAMERA_BUTTON_SETTING_PHOTO_ONLY, status.getButtonSetting());
        assertEquals(CameraApi.DeviceStorage.MINUTE_5, status.getPowerOffDelay());
        assertEquals(CameraApi.DeviceFirmware.RESOLUTION_1080, status.getVideoResolution());
        assertEquals("12345678", camera.setting(88));
        String day = new SimpleDateFormat("yyyyMMdd").format(yesterday.getTime());
        assertTrue(takePhoto().getName().startsWith("capture_" + day));
    }

    @Test
    public void formatsTheCard() {
        takePhoto();
        device.getCameraService().formatSdCard().blockingAwait(10, TimeUnit.SECONDS);
        // Cursors "0" and "0" ask for the first page; after formatting, the earlier photo must be
        // gone.
        assertTrue(list("0", "0").isEmpty());
    }

    @Test
    public void rebootStopsRecording() {
        device.getVideoService().startRecording().blockingAwait(10, TimeUnit.SECONDS);
        device.getCameraService().rebootDevice().blockingAwait(10, TimeUnit.SECONDS);
        // A reboot during recording should leave the camera in standby.
        assertEquals(CameraApi.CameraOption.CAMERA_STATUS_STANDBY, status().getCameraStatus());
    }

    /** The camera tells the stream state over the event socket. */
    @Test
    public void startsPreview() throws Exception {
        Recorder recorder = new Recorder();
        PiSoloConnection connection = connect(recorder);
        // The stream start is confirmed only by the event socket, so a connection is opened first
        // and the test waits for the RTSP_STREAM_PLAY event with no data.
        device.capture().startPreview().blockingAwait(10, TimeUnit.SECONDS);
        await(() -> recorder.calls.contains("RTSP_STREAM_PLAY:null"));
        connection.disconnect();
    }

    @Test
    public void takesPhoto() {
        MediaFile photo = takePhoto();
        assertEquals(MediaType.PHOTO, photo.getType());
        assertEquals("/file/sdcard/DCIM/Photo/" + photo.getName(), photo.getUri().getPath());
        assertTrue(new File(new File(camera.root(), "Photo"), photo.getName()).isFile());
    }

    @Test
    public void recordsVideo() {
        device.getVideoService().startRecording().blockingAwait(10, TimeUnit.SECONDS);
        assertEquals(CameraApi.CameraOption.CAMERA_STATUS_RECORDING, status().getCameraStatus());
        device.getVideoService().stopRecording().blockingAwait(10, TimeUnit.SECONDS);
        List<MediaFile> files = list("0", "0");
        assertEquals(1, files.size());
        assertEquals(MediaType.VIDEO, files.get(0).getType());
        assertEquals(new File(new File(camera.root(), "Video"), files.get(0).getName()).length(), files.get(0).getSize());
    }

    /** 60 photos and 10 videos: a full first page of 50, then the 20 older ones, none lost or repeated. */
    @Test
    public void listsFilesPageByPage() throws Exception {
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
        long t = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < 70; i++) {
            String kind = i < 60 ? "Photo" : "Video";
            // Names carry timestamps a second apart starting an hour back, photos first, and each
            // file is one byte longer than the last, so every entry is distinct.
            String name = (i < 60 ? "capture_" : "video_") + stamp.format(new Date(t + i * 1000L)) + (i < 60 ? ".jpg" : ".mp4");
            Files.write(new File(new File(camera.root(), kind), name).toPath(), new byte[100 + i]);
        }

        List<MediaFile> first = list("0", "0");
        assertEquals(50, first.size());
        // "@" stays the cursor for a kind that has no file on the first page; otherwise the loop
        // keeps the last name of each kind seen, the oldest one on that page.
        String oldestPhoto = "@";
        String oldestVideo = "@";
        for (MediaFile f : first) {
            if (f.getType() == MediaType.PHOTO) {
                oldestPhoto = f.getName();
            } else {
                oldestVideo = f.getName();
            }
        }
        // With those names as cursors, the second page must hold exactly the 20 remaining files:
        // 50 + 20 gives 70 distinct names, so nothing was skipped or repeated.
        List<MediaFile> second = list(oldestPhoto, oldestVideo);
        assertEquals(20, second.size());
        Set<String> all = new HashSet<>();
        for (MediaFile f : first) {
            all.add(f.getName());
        }
        for (MediaFile f : second) {
            all.add(f.getName());
        }
        assertEquals(70, all.size());
    }

    @Test
    public void downloadsFileWithProgress() throws Exception {
        MediaFile photo = takePhoto();
        File dest = folder.newFile("download.jpg");
        // toList collects every progress update; the last one must report the full length and a
        // ratio of 1.
        List<DownloadProgress> progress = device.getFileService().downloadFile(photo, dest).toList()
                .timeout(10, TimeUnit.SECONDS).blockingGet();
        byte[] original = Files.readAllBytes(new File(new File(camera.root(), "Photo"), photo.getName()).toPath());
        assertArrayEquals(original, Files.readAllBytes(dest.toPath()));
        DownloadProgress last = progress.get(progress.size() - 1);
        assertEquals(original.length, last.getTotal());
        assertEquals(1.0f, last.getUsedRatio(), 0f);
    }

    @Test
    public void deletesFiles() {
        takePhoto();
        device.getVideoService().startRecording().blockingAwait(10, TimeUnit.SECONDS);
        device.getVideoService().stopRecording().blockingAwait(10, TimeUnit.SECONDS);
        List<MediaFile> files = list("0", "0");
        assertEquals(2, files.size());
        // The photo and the video are deleted in a single call.
        device.getFileService().deleteFiles(files).blockingAwait(10, TimeUnit.SECONDS);
        assertTrue(list("0", "0").isEmpty());
    }

    @Test
    public void readsVersionAndUploadsFirmware() throws Exception {
        assertEquals("0.9.20", device.getCameraService().getFirmwareVersion().blockingGet().getVersion());

        FirmwareChangelog changelog = new FirmwareChangelog("0.9.21", "");
        // Two changelog entries split the progress scale at 40 and 100; the test expects progress
        // to pass through 40 and end at 100.
        changelog.addEntry("OTA/a.bin", 0, 40);
        changelog.addEntry("OTA/b.bin", 40, 100);
        FirmwareImage image = new FirmwareImage(changelog);
        byte[][] contents = {new byte[3000], new byte[5000]};
        for (int i = 0; i < 2; i++) {
            // Filling each image with its own byte value, 1 or 2, makes a swapped or mixed upload
            // show in the comparison.
            Arrays.fill(contents[i], (byte) (i + 1));
            File f = folder.newFile("image" + i + ".bin");
            Files.write(f.toPath(), contents[i]);
            image.getExtractedFiles().add(f);
        }
        List<Float> progress = device.getCameraService().uploadFirmware(image).toList()
                .timeout(30, TimeUnit.SECONDS).blockingGet();
        assertTrue(progress.contains(40f));
        assertEquals(100f, progress.get(progress.size() - 1), 0f);
        // The entry path's slash becomes an underscore in the uploaded name, so OTA/a.bin lands as
        // upload/OTA_a.bin.
        assertArrayEquals(contents[0], Files.readAllBytes(new File(camera.root(), "upload/OTA_a.bin").toPath()));
        assertArrayEquals(contents[1], Files.readAllBytes(new File(camera.root(), "upload/OTA_b.bin").toPath()));
    }

    /** Shot-screen settings: the white balance goes out as its colour temperature. */
    @Test
    public void imagingSettingsReachTheCamera() {
        device.imaging().setWhiteBalance(WhiteBalance.DAYLIGHT).blockingAwait(10, TimeUnit.SECONDS);
        device.capture().setSelfieTimer(SelfieTimer.SECOND_3).blockingAwait(10, TimeUnit.SECONDS);
        assertEquals("6000", camera.setting(56));
        assertEquals(SelfieTimer.SECOND_3, status().getCaptureDelay());
    }

    /**
     * Logs each ConnectionListener callback as a string; events become NAME:data, for example
     * POWER_LEVEL_CHANGED:42, and a copy-on-write list lets await read it while callbacks add to
     * it.
     */
    private static class Recorder implements ConnectionListener {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void onConnected() { calls.add("connected"); }
        @Override public void onSocketOccupied() { calls.add("occupied"); }
        @Override public void onConnecting() { calls.add("connecting"); }
        @Override public void onData(PiSoloConnection.CameraEvent event, Object data) { calls.add(event + ":" + data); }
        @Override public void onConnectionFailed(Exception e) { calls.add("failed"); }
        @Override public void onDisconnected() { calls.add("disconnected"); }
        @Override public void onHeartbeat() { calls.add("heartbeat"); }
    }

    /**
     * Opens the event socket to the address setUp put in ServerConfig and returns only once
     * onConnected has been logged; callbacks run through a main-looper Handler.
     */
    private static PiSoloConnection connect(Recorder recorder) throws InterruptedException {
        PiSoloConnection connection = new PiSoloConnection(ServerConfig.getServerAddress(), ServerConfig.getPort());
        connection.connect(new Handler(Looper.getMainLooper()), recorder);
        await(() -> recorder.calls.contains("connected"));
        return connection;
    }

    @Test
    public void eventSocketConnectsAndReceivesEvents() throws Exception {
        Recorder recorder = new Recorder();
        PiSoloConnection connection = connect(recorder);
        // onConnecting must be the first callback, before connected.
        assertEquals(Arrays.asList("connecting"), recorder.calls.subList(0, 1));

        camera.pushEvent("81:42");
        await(() -> recorder.calls.contains("POWER_LEVEL_CHANGED:42"));
        Thread.sleep(150);
        camera.pushEvent("80:REMOVED");
        await(() -> recorder.calls.contains("SD_CARD_REMOVED:null"));
        // Events alone must not close the link.
        assertFalse(recorder.calls.contains("disconnected"));
        connection.disconnect();
    }

    /** When the camera closes the socket, listeners hear a disconnect and the link reports closed. */
    @Test
    public void peerCloseEndsTheConnection() throws Exception {
        Recorder recorder = new Recorder();
        PiSoloConnection connection = connect(recorder);
        assertTrue(connection.isConnected());

        camera.dropClients();
        await(() -> recorder.calls.contains("disconnected"));
        // After the peer close, isConnected must report false as well.
        assertFalse(connection.isConnected());
    }
}
