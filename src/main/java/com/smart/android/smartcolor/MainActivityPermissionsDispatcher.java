/*
 * Runs the fine-plus-coarse location permission flow for MainActivity.
 * checkPermissionWithPermissionCheck calls target.checkPermission at once when both permissions
 * are held. When a rationale is due, it hands showWhy a request object whose proceed and cancel
 * finish the flow; otherwise it asks the system directly. The system's answer only reaches this
 * class if the activity passes its own onRequestPermissionsResult call on, which then chooses
 * checkPermission, showNeverAskAgain or showDenied.
 */
package com.smart.android.smartcolor;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * Both location permissions are checked and requested together as one unit.
     */
    private static final String[] PERMISSION_CHECKPERMISSION = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Request code that onRequestPermissionsResult matches; results under any other code are
     * ignored.
     */
    private static final int REQUEST_CHECKPERMISSION = 0;

    private MainActivityPermissionsDispatcher() {
    }

    static void checkPermissionWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKPERMISSION)) {
            target.checkPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKPERMISSION)) {
            target.showWhy(new MainActivityCheckPermissionPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKPERMISSION, REQUEST_CHECKPERMISSION);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHECKPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKPERMISSION)) {
                    target.showNeverAskAgain();
                } else {
                    target.showDenied();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the activity only through a WeakReference so a pending rationale prompt does not hold
     * it alive; proceed and cancel do nothing once it has been collected.
     */
    private static final class MainActivityCheckPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<MainActivity> weakTarget;

        private MainActivityCheckPermissionPermissionRequest(MainActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            MainActivity target = (MainActivity) this.weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, MainActivityPermissionsDispatcher.PERMISSION_CHECKPERMISSION, MainActivityPermissionsDispatcher.REQUEST_CHECKPERMISSION);
            }
        }

        public void cancel() {
            MainActivity target = (MainActivity) this.weakTarget.get();
            if (target != null) {
                target.showDenied();
            }
        }
    }
}
