/*
 * Keeps download records in memory and runs each one as a Worker on a single background thread, so
 * downloads proceed one at a time in the order they were started. Public methods change records
 * and the worker registry while holding the lock on this manager, then post a change notice to the
 * main thread outside it. Pause and cancel only set the worker's stop flag; the worker sees it
 * between reads and stores no further status, so the state they set stands. Resume starts a fresh
 * worker that continues from the file's current length.
 */
package com.jx.market.common.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The old download engine, after the platform's DownloadManager: enqueue keeps a record and
 * downloads it in the background to <external storage>/jx/market/<package>.apk; records can be
 * paused, resumed (continuing with an HTTP range) and cancelled. Records live as long as the
 * process. Status values follow Downloads.Impl (see {@link Impl}).
 */
public class DownloadManager {

    /**
     * Notified on the main thread whenever a record is added, removed or changes state or
     * progress.
     */
    public interface OnChangeListener {
        void onDownloadsChanged();
    }

    /**
     * Bytes per read; the stop flag and progress are checked once per read.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * The application context, so the manager holds no activity.
     */
    private final Context mContext;
    private final OnChangeListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread: a second download stays pending until the earlier worker returns.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Records by id in enqueue order; read and written only under the lock on this manager.
     */
    private final LinkedHashMap<Long, DownloadInfo> mDownloads = new LinkedHashMap<Long, DownloadInfo>();
    /**
     * The worker currently registered for each id; stopWorker flags and removes it, and a
     * finishing worker removes only itself.
     */
    private final HashMap<Long, Worker> mWorkers = new HashMap<Long, Worker>();
    /**
     * Only increases, and only under the lock, so ids are not reused within the process.
     */
    private long mNextId = 1;

    public DownloadManager(Context context, OnChangeListener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * Adds a download and returns its id. A record that already exists for the same package is
     * dropped first, since both would write the same file.
     */
    public long enqueue(Request request) {
        DownloadInfo info = new DownloadInfo();
        synchronized (this) {
            // Records without a package never replace each other, since their files are named by
            // id.
            if (request.mPackageName != null) {
                // Iterates a copy, because removing from mDownloads while iterating its own values
                // would throw ConcurrentModificationException.
                for (DownloadInfo old : new ArrayList<DownloadInfo>(mDownloads.values())) {
                    if (request.mPackageName.equals(old.mPackageName)) {
                        stopWorker(old.id);
                        mDownloads.remove(old.id);
                    }
                }
            }
            // The id is set before targetFile runs, which names files without a package after it.
            info.id = mNextId++;
            info.mDownloadUrl = request.mUri.toString();
            info.mAppName = request.mTitle;
            info.mPackageName = request.mPackageName;
            info.mIconUrl = request.mIconUrl;
            info.mDescrible = request.mDescription;
            info.mFilePath = targetFile(info).getPath();
            info.mStatus = Impl.STATUS_PENDING;
            info.mProgress = "0%";
            mDownloads.put(info.id, info);
            // Started while the lock is held, so the worker's first setStatus waits until the
            // record is complete and registered.
            startWorker(info);
        }
        notifyChanged();
        return info.id;
    }

    public void pauseDownload(long id) {
        synchronized (this) {
            DownloadInfo info = mDownloads.get(id);
            if (info == null || !(Impl.isStatusPending(info.mStatus) || info.mStatus == Impl.STATUS_RUNNING)) {
                return;
            }
            // Sets the stop flag in the same locked step as the status, so the worker's setStatus
            // sees the flag and cannot overwrite PAUSED_BY_APP; the partial file stays for resume.
            stopWorker(id);
            info.mStatus = Impl.STATUS_PAUSED_BY_APP;
        }
        notifyChanged();
    }

    /**
     * Continues a paused or failed download from the bytes already on disk.
     */
    public void resumeDownload(long id) {
        synchronized (this) {
            DownloadInfo info = mDownloads.get(id);
            // Errors are any status from 400 to 599, such as a stored HTTP 404 or 495.
            if (info == null || !(info.mStatus == Impl.STATUS_PAUSED_BY_APP || Impl.isStatusError(info.mStatus))) {
                return;
            }
            info.mStatus = Impl.STATUS_PENDING;
            // A new worker; the stopped one is no longer registered, so its finally block leaves
            // this one in mWorkers.
            startWorker(info);
        }
        notifyChanged();
    }

    /**
     * Stops the download, deletes its partial or finished file and forgets it.
     */
    public void cancelDownload(long id) {
        synchronized (this) {
            // Removed before the worker is stopped; the stop flag then keeps the worker from
            // reporting on it.
            DownloadInfo info = mDownloads.remove(id);
            if (info == null) {
                return;
            }
            stopWorker(id);
            new File(info.mFilePath).delete();
        }
        notifyChanged();
    }

    /**
     * Called once a package has been installed: forgets its finished download record. The APK
     * file itself is left to the caller.
     */
    public void completeInstallation(String packageName) {
        boolean removed = false;
        synchronized (this) {
            Iterator<DownloadInfo> it = mDownloads.values().iterator();
            while (it.hasNext()) {
                DownloadInfo info = it.next();
                // Only finished records match; one still downloading or paused is kept, and a null
                // package never matches.
                if (info.mStatus == Impl.STATUS_SUCCESS && packageName != null
                        && packageName.equals(info.mPackageName)) {
                    // Iterator.remove drops the entry during this loop without a
                    // ConcurrentModificationException.
                    it.remove();
                    removed = true;
                }
            }
        }
        if (removed) {
            notifyChanged();
        }
    }

    /**
     * The current records keyed by package name (records without a package use their id).
     */
    public synchronized HashMap<String, DownloadInfo> getDownloadsByPackage() {
        // A new map on each call, but its values are the same records the workers keep updating.
        HashMap<String, DownloadInfo> map = new HashMap<String, DownloadInfo>();
        for (DownloadInfo info : mDownloads.values()) {
            // enqueue keeps one record per package, so records with packages do not collide on a
            // key.
            map.put(info.mPackageName != null ? info.mPackageName : String.valueOf(info.id), info);
        }
        return map;
    }

    private File targetFile(DownloadInfo info) {
        // Example: package com.example.app gives <external storage>/jx/market/com.example.app.apk;
        // record 7 without a package gives .../jx/market/7.apk.
        File dir = new File(Environment.getExternalStorageDirectory(), "jx" + File.separator + "market");
        String name = info.mPackageName != null ? info.mPackageName : String.valueOf(info.id);
        return new File(dir, name + ".apk");
    }

    /**
     * The caller holds the lock; a worker already registered for the id is replaced in the map
     * without being stopped.
     */
    private void startWorker(DownloadInfo info) {
        Worker worker = new Worker(info);
        mWorkers.put(info.id, worker);
        mExecutor.execute(worker);
    }

    private void stopWorker(long id) {
        // Once removed, the worker's finally block finds another worker or none for the id and
        // leaves the map alone.
        Worker worker = mWorkers.remove(id);
        if (worker != null) {
            worker.mStopped = true;
        }
    }

    private void notifyChanged() {
        // Without a listener nothing is posted; otherwise the listener runs later on the main
        // thread.
        if (mListener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDownloadsChanged();
            }
        });
    }

    /**
     * Downloads one record. It checks mStopped between reads, and stops quietly once pause or
     * cancel has set it.
     */
    private class Worker implements Runnable {
        private final DownloadInfo mInfo;
        /**
         * volatile because pause and cancel set it on another thread while the read loop checks it
         * without the lock.
         */
        private volatile boolean mStopped;

        Worker(DownloadInfo info) {
            mInfo = info;
        }

        @Override
        public void run() {
            // A worker stopped before the executor reached it ends here without touching the
            // record.
            if (mStopped) {
                return;
            }
            setStatus(Impl.STATUS_RUNNING);
            File file = new File(mInfo.mFilePath);
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory()) {
                    dir.mkdirs();
                }
                // Bytes already on disk from an earlier run; 0 for a new download.
                long done = file.isFile() ? file.length() : 0;
                conn = (HttpURLConnection) new URL(mInfo.mDownloadUrl).openConnection();
                if (done > 0) {
                    // Asks only for the rest; example: 3,000,000 bytes on disk sends Range:
                    // bytes=3000000-.
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = conn.getResponseCode();
                // 200 means the whole file is coming, so the count restarts and the file is
                // overwritten below.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    Utils.W("download " + mInfo.mDownloadUrl + " got HTTP " + code);
                    // A 4xx or 5xx code is stored as the status; any other code, such as 304,
                    // becomes 495.
                    setStatus(code >= 400 && code < 600 ? code : Impl.STATUS_HTTP_DATA_ERROR);
                    return;
                }
                // -1 when the server sends no length; for a 206 reply it counts only the remaining
                // bytes.
                long length = conn.getContentLength();
                synchronized (DownloadManager.this) {
                    mInfo.mCurrentSize = done;
                    // Example: 3,000,000 bytes on disk plus a 206 length of 2,000,000 gives a
                    // total of 5,000,000; an unknown length leaves 0 until the end.
                    mInfo.mTotalSize = length >= 0 ? done + length : 0;
                }
                in = conn.getInputStream();
                // Appends only after a 206 with bytes on disk; otherwise the file starts over.
                out = new FileOutputStream(file, done > 0);
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // The flag is checked before each read, so a stop ends the loop at the next read.
                while (!mStopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    updateProgress(done);
                }
                // Stopped during the loop: the status set by pause stays and nothing more is
                // reported.
                if (mStopped) {
                    return;
                }
                synchronized (DownloadManager.this) {
                    // With an unknown length, the bytes received become the total.
                    if (mInfo.mTotalSize <= 0) {
                        mInfo.mTotalSize = done;
                    }
                    mInfo.mCurrentSize = done;
                    mInfo.mProgressNumber = 100;
                    mInfo.mProgress = "100%";
                }
                setStatus(Impl.STATUS_SUCCESS);
            } catch (IOException e) {
                Utils.W("download " + mInfo.mDownloadUrl + " failed", e);
                // setStatus ignores this when the failure came after a stop.
                setStatus(Impl.STATUS_HTTP_DATA_ERROR);
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                if (conn != null) {
                    conn.disconnect();
                }
                synchronized (DownloadManager.this) {
                    // A resume may already have registered a newer worker for this id; removing
                    // only itself keeps that one stoppable.
                    if (mWorkers.get(mInfo.id) == this) {
                        mWorkers.remove(mInfo.id);
                    }
                }
            }
        }

        private void setStatus(int status) {
            synchronized (DownloadManager.this) {
                // Checked under the same lock that stopWorker runs under, so once the flag is set
                // this worker stores no status.
                if (mStopped) {
                    return;
                }
                mInfo.mStatus = status;
            }
            notifyChanged();
        }

        /**
         * Only whole-percent steps are reported, so listeners see at most about 100 updates.
         */
        private void updateProgress(long done) {
            boolean changed = false;
            synchronized (DownloadManager.this) {
                mInfo.mCurrentSize = done;
                // Unknown total: no percent is reported until the end.
                if (mInfo.mTotalSize > 0) {
                    // done * 100 is computed as a long, so large files do not overflow; example:
                    // 3,050,000 of 5,000,000 gives 61.
                    int percent = (int) (done * 100 / mInfo.mTotalSize);
                    if (percent != mInfo.mProgressNumber) {
                        mInfo.mProgressNumber = percent;
                        mInfo.mProgress = percent + "%";
                        changed = true;
                    }
                }
            }
            if (changed) {
                notifyChanged();
            }
        }
    }

    /**
     * Close errors are dropped; the download's outcome is already set.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * What to download; the title, package, icon and description are kept with the record for
     * the download lists. The description is empty unless the caller gives one.
     */
    public static class Request {
        private final Uri mUri;
        private String mTitle;
        private String mPackageName;
        private String mIconUrl;
        /**
         * Empty by default, so the record's description is not null unless the caller passes null.
         */
        private String mDescription = "";

        public Request(Uri uri) {
            mUri = uri;
        }

        public Request setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Request setPackageName(String packageName) {
            mPackageName = packageName;
            return this;
        }

        public Request setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
            return this;
        }

        public Request setDescription(String description) {
            mDescription = description;
            return this;
        }
    }

    /**
     * Status values of a record, as in the platform's Downloads.Impl.
     */
    public static class Impl {
        public static final int STATUS_PENDING = 190;
        public static final int STATUS_RUNNING = 192;
        public static final int STATUS_PAUSED_BY_APP = 193;
        public static final int STATUS_SUCCESS = 200;
        public static final int STATUS_HTTP_DATA_ERROR = 495;

        public static boolean isStatusPending(int status) {
            return status == STATUS_PENDING;
        }

        /**
         * Any 4xx or 5xx, covering both stored HTTP codes and STATUS_HTTP_DATA_ERROR.
         */
        static boolean isStatusError(int status) {
            return status >= 400 && status < 600;
        }
    }
}
