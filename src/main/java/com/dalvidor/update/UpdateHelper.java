/*
 * Runs the app's self-update as one shared instance configured through chained setters. check()
 * copies the settings, posts the request on a worker thread and hands the parsed reply back to the
 * main thread, where the version is compared and the dialog shown. Accepting the dialog starts
 * DownloadDialogActivity and a second worker that downloads and verifies the APK; the main thread
 * then closes that activity and starts the installer. The download flag and the dialog reference
 * are the state shared between the download code and the lifecycle watcher, and the watcher only
 * exists once init() has run.
 */
package com.dalvidor.update;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvidor.update.bean.Update;
import com.dalvidor.update.listener.ForceListener;
import com.dalvidor.update.listener.UpdateListener;
import com.dalvidor.update.type.RequestType;
import com.dalvidor.update.type.UpdateType;
import com.dalvidor.update.util.HandlerUtil;
import com.dalvidor.update.util.UpdateSP;
import com.dalvidor.update.view.DownloadDialogActivity;
import com.jx.updatelibrary.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Self-update of the app. check() posts the configured JSON to the check URL, reads the reply with
 * the check parser and, when the server offers a higher versionCode than the installed one, shows
 * the update dialog. "Update now" downloads the APK (progress in DownloadDialogActivity through the
 * local broadcast "com.jx.update.downloadBroadcast"), verifies its checksum and starts the system
 * installer.
 */
public class UpdateHelper {
    private static final String TAG = "UpdateHelper";

    /**
     * The percentage goes in the "type" extra and the byte count in "total"; sendProgress stores
     * both as long values.
     */
    private static final String DOWNLOAD_BROADCAST = "com.jx.update.downloadBroadcast";
    /**
     * Milliseconds. Used as both connect and read timeout for the check and for the APK download;
     * the read timeout bounds each blocking read, not the whole transfer.
     */
    private static final int TIMEOUT = 10000;

    /** onCheckError code when the server cannot be reached. */
    private static final int ERROR_NETWORK = -1;
    /** onCheckError code when the reply cannot be read as an update. */
    private static final int ERROR_PARSE = -2;

    /**
     * Created lazily by getInstance under the class lock, so every caller shares one
     * configuration.
     */
    private static UpdateHelper sInstance;

    /**
     * Application context set by init; null until init or check has run.
     */
    private Context mContext;
    private RequestType mMethod = RequestType.post_json;
    private String mCheckUrl;
    private String mCheckJson;
    private ParseData mCheckJsonParser;
    private ParseData mOnlineJsonParser;
    private UpdateType mUpdateType = UpdateType.autoupdate;
    private ForceListener mForceListener;
    private UpdateListener mUpdateListener;

    // Main thread only.
    private boolean mDownloading;
    /**
     * The DownloadDialogActivity currently alive, set and cleared by mDialogWatcher; null while
     * none exists.
     */
    private Activity mDownloadDialog;

    private UpdateHelper() {
    }

    public static synchronized UpdateHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateHelper();
        }
        return sInstance;
    }

    /**
     * Binds the library to the application: its settings and the watch on the download dialog.
     */
    public static void init(Context context) {
        UpdateHelper helper = getInstance();
        Context appContext = context.getApplicationContext();
        // check() calls init on every run, and this comparison keeps the lifecycle watcher from
        // being registered a second time for the same application.
        if (helper.mContext != appContext) {
            helper.mContext = appContext;
            UpdateSP.init(appContext);
            ((Application) appContext).registerActivityLifecycleCallbacks(helper.mDialogWatcher);
        }
    }

    public UpdateHelper setMethod(RequestType method) {
        mMethod = method;
        return this;
    }

    /**
     * @param url      where the check is posted
     * @param jsonBody the JSON text sent as the request body
     */
    public UpdateHelper setCheckUrl(String url, String jsonBody) {
        mCheckUrl = url;
        mCheckJson = jsonBody;
        return this;
    }

    /**
     * Goes back to the library's own download dialog layout.
     */
    public UpdateHelper setClearCustomLayoutSetting() {
        UpdateSP.clearDialogDownloadLayout();
        return this;
    }

    /**
     * Turns the check reply into an {@link Update}.
     */
    public UpdateHelper setCheckJsonParser(ParseData parser) {
        mCheckJsonParser = parser;
        return this;
    }

    /**
     * Kept for callers that configure online parameters; the check does not use it.
     */
    public UpdateHelper setOnlineJsonParser(ParseData parser) {
        mOnlineJsonParser = parser;
        return this;
    }

    public UpdateHelper setUpdateType(UpdateType type) {
        mUpdateType = type;
        return this;
    }

    public UpdateHelper setForceListener(ForceListener listener) {
        mForceListener = listener;
        return this;
    }

    public UpdateHelper setUpdateListener(UpdateListener listener) {
        mUpdateListener = listener;
        return this;
    }

    public ForceListener getForceListener() {
        return mForceListener;
    }

    /**
     * Checks for a new version on a background thread; the outcome is reported on the main thread.
     */
    public void check(final Activity activity) {
        init(activity);
        // The settings are copied into finals so that setter calls made while a check is running
        // do not change that check.
        final String url = mCheckUrl;
        final String json = mCheckJson;
        final ParseData parser = mCheckJsonParser;
        final UpdateListener updateListener = mUpdateListener;
        final ForceListener forceListener = mForceListener;
        Log.i(TAG, "check " + mUpdateType + " " + mMethod + " " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Update update = null;
                int errorCode = 0;
                String errorMsg = null;
                try {
                    // A missing parser or url fails here: the NullPointerException from calling a
                    // null parser is caught below as a RuntimeException and reported as
                    // ERROR_PARSE.
                    update = parser.parse(postJson(url, json));
                    if (update == null) {
                        errorCode = ERROR_PARSE;
                        errorMsg = "更新信息解析失败";
                    }
                } catch (HttpStatusException e) {
                    errorCode = e.code;
                    errorMsg = "检查更新失败(" + e.code + ")";
                } catch (IOException e) {
                    Log.e(TAG, "check: " + e);
                    errorCode = ERROR_NETWORK;
                    errorMsg = "网络连接失败，请稍后重试";
                } catch (RuntimeException e) {
                    Log.e(TAG, "check: " + e);
                    update = null;
                    errorCode = ERROR_PARSE;
                    errorMsg = "更新信息解析失败";
                }
                final Update result = update;
                final int code = errorCode;
                final String msg = errorMsg;
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Every path that leaves update null also sets a nonzero code and a
                        // message, so onCheckError never receives 0.
                        if (result == null) {
                            if (updateListener != null) {
                                updateListener.onCheckError(code, msg);
                            }
                        } else if (result.getVersionCode() <= installedVersionCode(activity)) {
                            if (updateListener != null) {
                                updateListener.noUpdate();
                            }
                        } else if (!activity.isFinishing()) {
                            showUpdateDialog(activity, result, updateListener, forceListener);
                        }
                    }
                });
            }
        }).start();
    }

    private static String postJson(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null body is sent as an empty request body.
            byte[] body = (json == null ? "" : json).getBytes("UTF-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // Read after the output stream is closed so the full body has been sent. Any status
            // other than 200, including other 2xx codes, becomes an HttpStatusException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(code);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int len;
                while ((len = in.read(b)) != -1) {
                    buffer.write(b, 0, len);
                }
                // The reply is always decoded as UTF-8, whatever charset the server declares.
                return buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // The outer finally disconnects on every path, including the HttpStatusException
            // thrown above.
            connection.disconnect();
        }
    }

    private static int installedVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void showUpdateDialog(final Activity activity, final Update update,
                                  final UpdateListener updateListener, final ForceListener forceListener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside does not close the dialog, but the back key still cancels it and reaches
        // the cancel listener.
        dialog.setContentView(R.layout.jjdxm_update_dialog);
        dialog.setCanceledOnTouchOutside(false);

        // getApkSize is treated as a byte count and rendered as a human-readable size for the
        // current locale.
        String size = Formatter.formatFileSize(activity, update.getApkSize());
        TextView content = (TextView) dialog.findViewById(R.id.jjdxm_update_content);
        content.setText(activity.getString(R.string.jjdxm_update_newversion) + update.getVersionName() + "\n"
                + activity.getString(R.string.jjdxm_update_targetsize) + size + "\n"
                + activity.getString(R.string.jjdxm_update_updatecontent) + "\n"
                + (update.getUpdateContent() == null ? "" : update.getUpdateContent()));

        dialog.findViewById(R.id.jjdxm_update_id_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss rather than cancel, so accepting does not fire the cancel listener and
                // report a user cancel.
                dialog.dismiss();
                startDownload(activity, update, updateListener);
            }
        });
        dialog.findViewById(R.id.jjdxm_update_id_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() routes through the OnCancelListener below, the same path as the back
                // key.
                dialog.cancel();
            }
        });
        // The cancel button and the back key both end here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (updateListener != null) {
                    updateListener.onUserCancel();
                }
                if (forceListener != null) {
                    // Receives the forced flag of the offered update, so the caller decides what a
                    // refused forced update means.
                    forceListener.onUserCancel(update.isForce());
                }
            }
        });
        dialog.show();
    }

    private void startDownload(Activity activity, final Update update, final UpdateListener updateListener) {
        // The worker and the installer use the application context so that they do not depend on
        // the activity staying alive.
        final Context context = activity.getApplicationContext();
        // Must be set before the dialog activity starts; otherwise the watcher's onActivityStarted
        // would finish the new dialog at once.
        mDownloading = true;
        UpdateSP.setForced(update.isForce());
        activity.startActivity(new Intent(activity, DownloadDialogActivity.class));
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = null;
                try {
                    apk = download(context, update);
                    // On a mismatch the file is deleted and the run is treated like a failed
                    // download, ending in onInstallError.
                    if (!checksumMatches(apk, update.getMd5())) {
                        Log.e(TAG, "download: checksum mismatch, expected " + update.getMd5());
                        apk.delete();
                        apk = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "download: " + e);
                    apk = null;
                }
                final File result = apk;
                HandlerUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first, so a dialog that is only created after this point is
                        // finished by the watcher when it starts.
                        mDownloading = false;
                        // Null when the dialog has not been created yet; that case is handled by
                        // the watcher.
                        if (mDownloadDialog != null && !mDownloadDialog.isFinishing()) {
                            mDownloadDialog.finish();
                        }
                        if (result == null) {
                            if (updateListener != null) {
                                updateListener.onInstallError(update.isForce());
                            }
                        } else {
                            install(context, result, update.isForce(), updateListener);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the APK into the app's external cache dir (internal cache if there is none),
     * reporting the percentage; 100 is sent once the whole file is there.
     */
    private static File download(Context context, Update update) throws IOException {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Named after package and versionCode, e.g. com.example_13.apk, so a second download of
        // the same version overwrites the earlier file.
        File apk = new File(dir, context.getPackageName() + "_" + update.getVersionCode() + ".apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(update.getUpdateUrl()).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // getContentLength gives -1 when the server sends no length; the update's declared
            // size is used instead. If both are zero or less, no intermediate progress is sent,
            // only the final 100.
            long total = connection.getContentLength();
            if (total <= 0) {
                total = update.getApkSize();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(apk);
            byte[] b = new byte[8192];
            int len;
            long done = 0;
            long lastPercent = -1;
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
                done += len;
                if (total > 0) {
                    // 100 closes the dialog, so it waits for the end of the stream.
                    long percent = Math.min(99, done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        sendProgress(context, percent, total);
                    }
                }
            }
            // Without a known size the bytes actually received are reported as the total.
            sendProgress(context, 100, total > 0 ? total : done);
            return apk;
        } finally {
            // The file is closed here before the caller reads it for the checksum, so all written
            // bytes are on disk by then.
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    private static void sendProgress(Context context, long percent, long total) {
        Intent intent = new Intent(DOWNLOAD_BROADCAST);
        intent.putExtra("type", percent);
        intent.putExtra("total", total);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * An empty checksum passes; 40 hex digits are compared as SHA-1, anything else as MD5.
     */
    private static boolean checksumMatches(File file, String expected) throws IOException {
        if (TextUtils.isEmpty(expected)) {
            return true;
        }
        String hex = expected.trim();
        // The length of the expected string picks the digest: 40 characters means SHA-1, 32 means
        // MD5, and any other length is compared as MD5 and cannot match.
        String algorithm = hex.length() == 40 ? "SHA-1" : "MD5";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] b = new byte[8192];
            int len;
            while ((len = in.read(b)) != -1) {
                digest.update(b, 0, len);
            }
        } finally {
            in.close();
        }
        StringBuilder actual = new StringBuilder();
        for (byte x : digest.digest()) {
            actual.append(String.format("%02x", x & 0xff));
        }
        // Digits are produced in lowercase and compared ignoring case, so an uppercase expected
        // value also matches.
        return actual.toString().equalsIgnoreCase(hex);
    }

    /**
     * Starts the system installer; from API 24 on the APK goes through the FileProvider
     * "<packageName>.fileprovider".
     */
    private static void install(Context context, File apk, boolean force, UpdateListener updateListener) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Required because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            // No installer, or the FileProvider does not serve this file.
            Log.e(TAG, "install: " + e);
            if (updateListener != null) {
                updateListener.onInstallError(force);
            }
        }
    }

    /**
     * Keeps hold of the DownloadDialogActivity on screen, so that the end of the download can
     * close it (also when the download ended before the dialog came up).
     */
    private final Application.ActivityLifecycleCallbacks mDialogWatcher = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity instanceof DownloadDialogActivity) {
                mDownloadDialog = activity;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A dialog that comes up while no download is running, e.g. after the download already
            // ended, is closed right away.
            if (activity == mDownloadDialog && !mDownloading) {
                activity.finish();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Dropped on destroy so that the helper does not keep a dead activity or finish it a
            // second time.
            if (activity == mDownloadDialog) {
                mDownloadDialog = null;
            }
        }
    };

    /**
     * Keeps the HTTP status so that check can pass it to onCheckError, while the check and
     * download code can still treat it as an IOException.
     */
    private static class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
