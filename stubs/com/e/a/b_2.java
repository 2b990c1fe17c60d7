// Stand-in for RxPermissions under the scrambled name the screens call (com.e.a.b_2); PermissionChecker does the work.
package com.e.a;

import android.app.Activity;

import com.runtime.permissions.Permission;
import com.runtime.permissions.PermissionChecker;

import io.reactivex.Observable;

public class b_2 extends PermissionChecker {

    public b_2(Activity activity) {
        super(activity);
    }

    /** isGranted */
    public boolean a(String permission) {
        return isGranted(permission);
    }

    /** shouldShowRequestPermissionRationale */
    public Observable<Boolean> a(Activity activity, String... permissions) {
        return shouldShowRequestPermissionRationale(activity, permissions);
    }

    /** request */
    public Observable<Boolean> d(String... permissions) {
        return request(permissions);
    }

    /** requestEach */
    public Observable<Permission> e(String... permissions) {
        return requestEach(permissions);
    }

    /** requestEachCombined */
    public Observable<Permission> f(String... permissions) {
        return requestEachCombined(permissions);
    }
}
