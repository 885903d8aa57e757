/*
 * Runs one permission request as its own activity: the permissions arrive as a serialized list in
 * the starting intent, and results go back through the static sCallback, which the caller must set
 * before starting it. onCreate either ends at once or shows the dialog. The dialog's button starts
 * the system request, and onRequestPermissionsResult reports each answer in list order before
 * answer() sends the overall outcome. answer() takes sCallback out before calling it, so one
 * stored callback gets at most one final call.
 */
package com.jx.market.common.hipermission;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.jx.market.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent screen of {@link HiPermission}: a dialog lists the permissions still missing and,
 * on "下一步", the system asks for them. Each answer goes to onGuarantee or onDeny; then onFinish
 * when all were granted, otherwise onClose. Leaving the dialog with back also gives onClose.
 */
public class PermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "hipermission.permissions";
    static final String EXTRA_ANIM_STYLE = "hipermission.anim_style";
    /**
     * Checked in onRequestPermissionsResult so that results of any other request in this activity
     * are ignored.
     */
    private static final int REQUEST_CODE = 0x1001;

    /** Set by HiPermission before this activity starts; cleared once answered. */
    static PermissionCallback sCallback;

    /**
     * Its order is the order of the request, so a result index i refers to mItems.get(i).
     */
    private List<PermissionItem> mItems;
    private Dialog mDialog;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must have been put as an ArrayList, since any other Serializable fails this
        // cast.
        mItems = (ArrayList<PermissionItem>) getIntent().getSerializableExtra(EXTRA_PERMISSIONS);
        // With nothing to ask, the request counts as granted: onFinish runs and the activity
        // closes without showing a dialog.
        if (mItems == null || mItems.isEmpty()) {
            answer(true);
            return;
        }
        // -1 means no window animation was given, and the dialog keeps its style's default.
        showPermissionDialog(getIntent().getIntExtra(EXTRA_ANIM_STYLE, -1));
    }

    private void showPermissionDialog(int animStyle) {
        View view = LayoutInflater.from(this).inflate(R.layout.permission_dialog, null);
        WrapHeightGridView grid = (WrapHeightGridView) view.findViewById(R.id.permission_grid);
        // At most three columns: 2 items give 2 columns, and 5 items give 3 columns over two rows.
        grid.setNumColumns(Math.min(mItems.size(), 3));
        grid.setAdapter(new ItemAdapter());

        mDialog = new Dialog(this, R.style.PermissionDialogStyle);
        mDialog.setContentView(view);
        // Only back (cancel) or the next button can leave the dialog.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answer(false);
            }
        });
        if (animStyle != -1 && mDialog.getWindow() != null) {
            mDialog.getWindow().setWindowAnimations(animStyle);
        }
        view.findViewById(R.id.permission_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss, unlike cancel, does not count as closing.
                mDialog.dismiss();
                // The array keeps the order of mItems, so the positions passed to onGuarantee and
                // onDeny match the list.
                String[] permissions = new String[mItems.size()];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = mItems.get(i).permission;
                }
                ActivityCompat.requestPermissions(PermissionActivity.this, permissions, REQUEST_CODE);
            }
        });
        mDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An interrupted request comes back with empty arrays and counts as not granted.
        boolean allGranted = grantResults.length > 0;
        PermissionCallback callback = sCallback;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.onGuarantee(permissions[i], i);
                }
            } else {
                // One refusal is enough to end with onClose, but the other answers are still
                // reported.
                allGranted = false;
                if (callback != null) {
                    callback.onDeny(permissions[i], i);
                }
            }
        }
        answer(allGranted);
    }

    /** Ends the request: onFinish or onClose, once, then this screen closes. */
    private void answer(boolean finished) {
        // Clearing before calling means that a second answer(), or onDestroy, finds null and sends
        // nothing more.
        PermissionCallback callback = sCallback;
        sCallback = null;
        if (callback != null) {
            if (finished) {
                callback.onFinish();
            } else {
                callback.onClose();
            }
        }
        // Runs even when no callback is set, so the transparent activity never stays open.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed is dismissed here rather than left
        // attached to a dead window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Only on a real finish; when the activity is recreated, for example after rotation, the
        // callback stays for the new instance, which shows the dialog again.
        if (isFinishing()) {
            sCallback = null;
        }
        super.onDestroy();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_info_item, parent, false);
            }
            PermissionItem item = mItems.get(position);
            ((ImageView) view.findViewById(R.id.permission_icon)).setImageResource(item.iconRes);
            ((TextView) view.findViewById(R.id.permission_name)).setText(item.name);
            return view;
        }
    }
}
