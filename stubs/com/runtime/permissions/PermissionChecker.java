// Stand-in for RxPermissions (not served): checks and asks for runtime permissions through Android's own calls.
package com.runtime.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

public class PermissionChecker {

    private static final String TAG = PermissionChecker.class.getName();
    private static final int REQUEST_CODE = 42;

    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** One answer: true when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEachCombined(permissions).map(permission -> permission.granted);
    }

    /** One answer a permission, in the order asked; Android is asked only for those not granted. */
    public Observable<Permission> requestEach(String... permissions) {
        // With no permissions at all, this stub gives an answer stream that completes empty;
        // through requestEachCombined that becomes one granted answer with an empty name, and
        // through request it becomes true. RxPermissions throws an IllegalArgumentException
        // instead when it is given no permission.
        return Observable.defer(() -> requestFragment().request(permissions));
    }

    /** One answer for all the permissions. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return requestEach(permissions).toList().map(Permission::new).toObservable();
    }

    /** True when Android would show a rationale for every permission not yet granted. */
    public Observable<Boolean> shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return Observable.just(false);
        }
        return Observable.just(true);
    }

    private RequestFragment requestFragment() {
        FragmentManager manager = activity.getFragmentManager();
        RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** A fragment without views that asks Android and hands each answer on. */
    public static class RequestFragment extends Fragment {

        private final Map<String, ReplaySubject<Permission>> pending = new HashMap<>();

        Observable<Permission> request(String... permissions) {
            List<Observable<Permission>> answers = new ArrayList<>();
            List<String> asked = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                    answers.add(Observable.just(new Permission(permission, true, false)));
                    continue;
                }
                // This stub asks Android for a permission that device policy has revoked, as it
                // would for any other permission not yet granted. RxPermissions does not ask for
                // such a permission and answers it as denied.
                ReplaySubject<Permission> answer = pending.get(permission);
                if (answer == null) {
                    answer = ReplaySubject.create();
                    pending.put(permission, answer);
                    asked.add(permission);
                }
                answers.add(answer);
            }
            if (!asked.isEmpty())
                requestPermissions(asked.toArray(new String[0]), REQUEST_CODE);
            return Observable.concat(answers);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE)
                return;
            for (int i = 0; i < permissions.length; i++) {
                ReplaySubject<Permission> answer = pending.remove(permissions[i]);
                if (answer == null)
                    continue;
                answer.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED,
                        shouldShowRequestPermissionRationale(permissions[i])));
                answer.onComplete();
            }
        }
    }
}
