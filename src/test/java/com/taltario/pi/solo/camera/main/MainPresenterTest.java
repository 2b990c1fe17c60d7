/*
 * Drives MainPresenter's start flow under Robolectric through a MainView that records each route
 * it is sent to, then checks the start-up work the run left behind. start() builds the presenter
 * on a fresh activity, calls checkPermissions and polls the main looper until a route is recorded.
 * The tests then read the AR theme files unpacked into the cache directory, or the direct-connect
 * flag in PreferencesHelper. That flag is fed from FirebaseRemoteConfig, or under a Chinese locale
 * from a local HTTP server.
 */
package com.taltario.pi.solo.camera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.util.MediaFiles;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The start-up work before the first screen: AR themes from the assets, the direct-connect black list. */
@RunWith(RobolectricTestRunner.class)
public class MainPresenterTest {
    /**
     * Route names in call order. It is a copy-on-write list because the polling loop reads it
     * while the presenter's callbacks may add to it from another thread.
     */
    private final List<String> routes = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With the tutorial already confirmed, the tests expect the route main rather than intro.
        PreferencesHelper.getInstance().setMainConnectTutorialConfirmed(true);
        // Grants each entry of MainPresenter.blackList as a permission, so the presenter has
        // nothing to ask for and the tests can expect main instead of permissions.
        shadowOf(app).grantPermissions(MainPresenter.blackList.toArray(new String[0]));
    }

    /** Runs the presenter's start flow to the screen it routes to. */
    private String start() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        routes.clear();
        MainContract.MainPresenterContract presenter = new MainPresenter(new MainContract.MainView() {
            public void setPresenter(MainContract.MainPresenterContract value) {}
            public void showLoading() {}
            public void showConnectionTutorial() { routes.add("intro"); }
            public void requestPermissions(List<String> permissions) { routes.add("permissions"); }
            public void showMainScreen() { routes.add("main"); }
        }, activity);
        presenter.checkPermissions();
        // Runs up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round so
        // work the presenter posts there can run; it stops at the first recorded route.
        for (int i = 0; i < 200 && routes.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Only the first route counts; null means none arrived in time.
        return routes.isEmpty() ? null : routes.get(0);
    }

    @Test
    public void unpacksTheArThemesOncePerAppVersion() throws Exception {
        assertEquals("main", start());
        File theme = new File(app.getCacheDir(), "ar_sky_1.zip/resource.json");
        assertEquals("Sky", MediaFiles.loadShotItems(app).blockingGet().get(0).getName());
        assertEquals("Night", MediaFiles.loadShotItems(app).blockingGet().get(1).getName());

        // Overwrites the unpacked file; at an unchanged app version the next start must leave it
        // exactly as written.
        Files.write(theme.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("{}", new String(Files.readAllBytes(theme.toPath()), StandardCharsets.UTF_8));

        // Changing the installed versionName makes the next start unpack again, which restores the
        // theme's own content.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        start();
        assertTrue(new String(Files.readAllBytes(theme.toPath()), StandardCharsets.UTF_8).contains("\"Sky\""));
    }

    @Test
    public void readsTheDirectConnectBlackListFromRemoteConfig() throws Exception {
        FirebaseRemoteConfig.publish("direct_black_list", "other," + Build.MODEL);
        assertEquals("main", start());
        assertTrue(PreferencesHelper.getInstance().isDirectConnectBlacklisted());

        // The flag follows the current list on each start, so a list without this model clears it.
        FirebaseRemoteConfig.publish("direct_black_list", "other");
        start();
        assertFalse(PreferencesHelper.getInstance().isDirectConnectBlacklisted());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void asksTheConfigServiceInChina() throws Exception {
        List<String> accepts = new CopyOnWriteArrayList<>();
        // The assertions need at least one request to reach this loopback server while the
        // presenter runs under the zh-rCN locale.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = ("{\"result\":[\"other\",\"" + Build.MODEL + "\"]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("main", start());
            assertEquals("application/json", accepts.get(0));
            assertTrue(PreferencesHelper.getInstance().isDirectConnectBlacklisted());
        } finally {
            server.stop(0);
        }
    }
}
