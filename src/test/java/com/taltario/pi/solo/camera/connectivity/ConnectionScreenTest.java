/*
 * Tests the connection screen against ConnectivityRig's Radio shadow of WifiP2pManager. Radio
 * reports the devices in Radio.peers, and a connect forms the camera's group only when the WPS PIN
 * equals the camera's PIN. setUp grants fine location permission and enables the network location
 * provider before any screen opens. The first test checks that only the camera is listed and that
 * the retry on the no-device dialog searches again. The second taps the camera three times: first
 * with a wrong PIN, then with the right PIN, and finally with no PIN prompt, since the stored PIN
 * is reused.
 */
package com.taltario.pi.solo.camera.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.connectivity.connect.ConnectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The connection screen: search for cameras over Wi-Fi Direct, then connect to one with its PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ConnectivityRig.Radio.class)
public class ConnectionScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectivityRig rig;
    /**
     * Its name is the same network name that the rig's group broadcast carries.
     */
    private final WifiP2pDevice camera = peer("PiSOLO-1234", "02:00:00:00:12:34");

    /**
     * Builds a peer with only its name and address set.
     */
    private static WifiP2pDevice peer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        return device;
    }

    @Before
    public void setUp() throws Exception {
        // Creating the rig also makes it Radio's current rig, which Radio's connect uses to build
        // the group broadcast. It must therefore exist before any screen is tapped.
        rig = new ConnectivityRig(folder.newFolder("sdcard"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void tearDown() throws Exception {
        rig.close();
    }

    private static MaterialDialog dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only if it is a MaterialDialog still on screen, so a dismissed
        // or non-material dialog reads as null.
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    private static String firstRow(ConnectionActivity activity) {
        RecyclerView list = activity.findViewById(R.id.availableDeviceRecyclerView);
        // Returns null while the list has no bound rows; otherwise it returns the name shown in
        // the first row.
        return list.getChildCount() == 0 ? null : ((TextView) list.getChildAt(0).findViewById(R.id.ssid)).getText().toString();
    }

    @Test
    public void searchListsOnlyCamerasAndSearchesAgainAfterATimeout() throws Exception {
        // A non-camera peer is visible from the start, yet the list stays empty and the no-device
        // dialog appears, so the screen leaves that peer out.
        ConnectivityRig.Radio.peers.add(peer("Galaxy S9", "02:00:00:00:00:09"));
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();

        assertTrue(ConnectivityRig.await(() -> dialogShowing() != null));
        assertEquals(activity.getString(R.string.connection_no_device_found_message), dialogShowing().getContentView().getText().toString());
        assertEquals(null, firstRow(activity));

        // The camera is added only now, so the dialog's positive button must start a new search to
        // find it. An item count of 1 shows the other peer is still excluded.
        ConnectivityRig.Radio.peers.add(camera);
        dialogShowing().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(ConnectivityRig.await(() -> "PiSOLO-1234".equals(firstRow(activity))));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.availableDeviceRecyclerView)).getAdapter().getItemCount());
    }

    /** Opens the screen, waits for the camera's row and taps it. */
    private ConnectionActivity tapCamera() throws Exception {
        ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
        ConnectionActivity activity = controller.get();
        assertTrue(ConnectivityRig.await(() -> "PiSOLO-1234".equals(firstRow(activity))));
        RecyclerView list = activity.findViewById(R.id.availableDeviceRecyclerView);
        // The tap starts the connect. Idling the main looper runs the work the click posted before
        // the caller goes on.
        list.getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static long pinDialogs() {
        // Counts every dialog shown so far that had a text input, which here means the PIN prompts
        // of all screens in the test.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof MaterialDialog && ((MaterialDialog) d).getInputEditText() != null).count();
    }

    private static void enterPin(String pin) {
        MaterialDialog dialog = dialogShowing();
        dialog.getInputEditText().setText(pin);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void connectsWithTheCameraPinAndReusesTheStoredPin() throws Exception {
        ConnectivityRig.Radio.peers.add(camera);
        PreferencesHelper prefs = PreferencesHelper.getInstance();

        ConnectionActivity first = tapCamera();
        // With a wrong PIN, Radio reports success but broadcasts no formed group. The screen then
        // shows a failure dialog with no input, stays open and stores no PIN.
        enterPin("11112222");
        assertTrue(ConnectivityRig.await(() -> dialogShowing() != null && dialogShowing().getInputEditText() == null));
        assertEquals(first.getString(R.string.connection_wifi_direct_connection_fail_dialog_title), dialogShowing().getTitleView().getText().toString());
        assertFalse(first.isFinishing());
        assertEquals("", prefs.getWifiDirectDevicePinCode());

        ConnectionActivity second = tapCamera();
        // The camera's own PIN forms the group, so the screen finishes and stores both the device
        // address and the PIN.
        enterPin(rig.camera.pin());
        assertTrue(ConnectivityRig.await(second::isFinishing));
        assertEquals(camera.deviceAddress, prefs.getWifiDirectDeviceAddress());
        assertEquals(rig.camera.pin(), prefs.getWifiDirectDevicePinCode());

        // This takes a count of PIN prompts so far. The third tap must add none, yet Radio still
        // receives the camera's PIN, so the screen took it from preferences.
        long asked = pinDialogs();
        ConnectionActivity third = tapCamera();
        assertTrue(ConnectivityRig.await(third::isFinishing));
        assertEquals(asked, pinDialogs());
        assertEquals(rig.camera.pin(), ConnectivityRig.Radio.lastPin);
    }
}
