package com.mibeto.download.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Hands a downloaded APK to the system installer.
 */
public class InstallUtils {
    private static final String TAG = "InstallUtils";

    /** Sent when a downloaded package is bad; the download screens reset their state on it. */
    public static final String INSTALL_FAIL_ACTION = "install_fail_action";

    /**
     * Checks the file against md5 when one is given. A mismatch (or a missing file) removes the
     * file and its download record, so the next download starts from the beginning, and sends
     * "install_fail_action". Otherwise the system installer is started; from API 24 on it gets a
     * content:// Uri from the FileProvider "<packageName>.fileprovider".
     */
    public static void installApk(Context context, File file, String md5, String appName) {
        if (!TextUtils.isEmpty(md5)) {
            String fileMd5 = md5Of(file);
            if (fileMd5 == null || !fileMd5.equalsIgnoreCase(md5.trim())) {
                LogUtils.e(TAG, "installApk: md5 mismatch for " + appName + " file=" + file
                        + " expected=" + md5 + " actual=" + fileMd5);
                discard(context, file);
                context.sendBroadcast(new Intent(INSTALL_FAIL_ACTION));
                return;
            }
        }
        LogUtils.i(TAG, "installApk: " + appName + " file=" + file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.e(TAG, "installApk: no installer for " + file);
        }
    }

    private static void discard(Context context, File file) {
        DbHolder dbHolder = DbHolder.getInstance(context);
        for (FileInfo info : dbHolder.getFileInfo()) {
            if (file.getAbsolutePath().equals(info.getFilePath())) {
                dbHolder.deleteFileInfo(info.getId());
            }
        }
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Lower-case hex MD5 of the file, or null if it cannot be read.
     */
    private static String md5Of(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
