/*
 * Checks PermissionChecker against Robolectric's shadow permission state: one permission is
 * granted and one denied up front, then a requestEach for both must emit the known grant at once,
 * open the system request for the denied one only, and emit its answer once the result comes back.
 */
package com.runtime.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import io.reactivex.observers.TestObserver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The permission helper answers granted or denied as the platform does, asking it only when needed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionCheckerTest {
    @Test
    public void answersAsThePlatformGrantsOrDenies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow application's grant and deny set what the platform reports before the checker
        // is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionChecker checker = new PermissionChecker(activity);
        assertTrue(checker.isGranted(Manifest.permission.CAMERA));
        assertFalse(checker.isGranted(Manifest.permission.RECORD_AUDIO));

        TestObserver<Permission> answers =
                checker.requestEach(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).test();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // CAMERA is already granted, so the request intent must name only RECORD_AUDIO.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);
        // Before any answer, exactly one value exists: the grant for CAMERA.
        answers.assertValueCount(1);
        assertTrue(answers.values().get(0).granted);

        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
        // Delivers a denial for the asked permission as the activity result; idling the main
        // looper lets the checker handle it before the assertions.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        answers.assertValueCount(2).assertComplete();
        assertFalse(answers.values().get(1).granted);
    }
}
