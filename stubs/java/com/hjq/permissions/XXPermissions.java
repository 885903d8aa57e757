// Stand-in for the XXPermissions library (com.hjq.permissions.XXPermissions), which no registry serves.
// Granted permissions are reported at once. Others are asked for through a headless fragment when the
// activity is a FragmentActivity, otherwise only checked. MANAGE_EXTERNAL_STORAGE is the special
// all-files access from API 30: its settings screen is opened and it is reported denied; below API 30
// it stands for the two storage permissions. POST_NOTIFICATIONS below API 33 is whether the app's
// notifications are enabled.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {

    private static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        if (!mPermissions.contains(permission)) {
            mPermissions.add(permission);
        }
        return this;
    }

    /**
     * An empty list reaches report with both lists empty, so no callback runs. XXPermissions
     * itself throws an IllegalArgumentException for an empty request in debug mode, and there it
     * also checks that each permission is declared in the manifest, which this stub never does.
     */
    public void request(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> toAsk = new ArrayList<>();
        for (String permission : mPermissions) {
            if (MANAGE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The primary external storage, which is what the no-argument form checks too.
                if (Environment.isExternalStorageManager(Environment.getExternalStorageDirectory())) {
                    granted.add(permission);
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + mActivity.getPackageName()));
                    mActivity.startActivity(intent);
                    // Reported denied right after the settings screen is opened, whereas the
                    // library waits until the user comes back from that screen and checks the
                    // access again.
                    denied.add(permission);
                }
            } else if (Permission.POST_NOTIFICATIONS.equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (NotificationManagerCompat.from(mActivity).areNotificationsEnabled()) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                }
            } else if (MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                addChecked(android.Manifest.permission.READ_EXTERNAL_STORAGE, granted, toAsk);
                addChecked(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, granted, toAsk);
            } else {
                addChecked(permission, granted, toAsk);
            }
        }
        // Without a FragmentActivity, the permissions still to ask are reported denied with no
        // prompt, whereas the library can ask from any Activity.
        if (!toAsk.isEmpty() && mActivity instanceof FragmentActivity) {
            PermissionFragment fragment = new PermissionFragment();
            fragment.setRequest(toAsk, granted, denied, callback);
            ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction()
                    .add(fragment, PermissionFragment.class.getName())
                    .commitAllowingStateLoss();
            return;
        }
        denied.addAll(toAsk);
        report(mActivity, granted, denied, callback);
    }

    private void addChecked(String permission, List<String> granted, List<String> toAsk) {
        if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            granted.add(permission);
        } else {
            toAsk.add(permission);
        }
    }

    private static void report(Activity activity, List<String> granted, List<String> denied,
                               OnPermissionCallback callback) {
        if (callback == null) {
            return;
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            boolean doNotAskAgain = false;
            for (String permission : denied) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    doNotAskAgain = true;
                }
            }
            callback.onDenied(denied, doNotAskAgain);
        }
    }

    /**
     * Asks for the permissions when it is created and reports the answer, then removes itself.
     */
    public static final class PermissionFragment extends Fragment {
        private static final int REQUEST_CODE = 1025;

        private List<String> mToAsk;
        private List<String> mGranted;
        private List<String> mDenied;
        private OnPermissionCallback mCallback;

        void setRequest(List<String> toAsk, List<String> granted, List<String> denied,
                        OnPermissionCallback callback) {
            mToAsk = toAsk;
            mGranted = granted;
            mDenied = denied;
            mCallback = callback;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mToAsk == null) {
                // Recreated by the system after the request that made it was lost.
                remove();
                return;
            }
            requestPermissions(mToAsk.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || mToAsk == null) {
                return;
            }
            for (String permission : mToAsk) {
                boolean isGranted = false;
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (permission.equals(permissions[i])) {
                        isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                (isGranted ? mGranted : mDenied).add(permission);
            }
            Activity activity = getActivity();
            OnPermissionCallback callback = mCallback;
            mToAsk = null;
            mCallback = null;
            remove();
            if (activity != null) {
                report(activity, mGranted, mDenied, callback);
            }
        }

        private void remove() {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
