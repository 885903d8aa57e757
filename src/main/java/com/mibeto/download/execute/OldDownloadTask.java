/*
 * Runs one resumable HTTP download of an app package on a worker thread, writing the body into a
 * local file from a stored byte offset. The constructor reconciles the database record with the
 * file on disk to choose the starting offset and size. run() then streams the body, updating the
 * shared FileInfo, saving it through DbHolder and broadcasting it about once a second. pause()
 * sets a flag that the read loop checks between chunks, and after a complete download the main
 * thread is asked to install the file.
 */
package com.mibeto.download.execute;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.mibeto.download.FileInfo;
import com.mibeto.download.bean.DownloadInfo;
import com.mibeto.download.db.DbHolder;
import com.mibeto.download.service.DownloadService;
import com.mibeto.download.utils.InstallUtils;
import com.mibeto.download.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class OldDownloadTask implements Runnable {
    public final static String TAG = "DownloadTask";
    private FileInfo mFileInfo;
    private Context context;
    /**
     * Volatile because pause() may be called from another thread while the read loop polls this
     * flag between chunks.
     */
    private volatile boolean isPause;
    private DownloadInfo info;
    private DbHolder dbHolder;
    /**
     * Loading flag for this task; setLoadingOfTasks writes it on whichever task
     * DownloadService.mTasks holds under the same id.
     */
    private boolean isLoading;

    public OldDownloadTask(Context context , DownloadInfo info , DbHolder dbHolder , boolean isLoading) {
        this.context = context ;
        this.info = info ;
        this.dbHolder = dbHolder;
        this.isLoading = isLoading;
        mFileInfo = new FileInfo();
        mFileInfo.setId(info.getUniqueId());
        mFileInfo.setPackageName(info.getPackageName());
        mFileInfo.setVersion(info.getVersion());
        String url = info.getUrl();
        // On API 10 and below, every "https" substring in the URL copy kept in mFileInfo becomes
        // "http".
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            url = url.replace("https" , "http");
        }
        mFileInfo.setDownloadUrl(url);
        mFileInfo.setFilePath(info.getFile().getAbsolutePath());
        mFileInfo.setPackageName(info.getPackageName());
        mFileInfo.setFileMD5(info.getFileMD5());
        mFileInfo.setAppName(info.getAppName());
        mFileInfo.setIconUrl(info.getAppIcon());
        LogUtils.i(TAG , "构造函数 -> 初始化 mFileInfo=" + mFileInfo);

        // Four cases: a record with offset 0 deletes any partial file; a record with an offset but
        // no file drops the record and restarts at 0 with size 0; a record with its file resumes
        // from the stored offset and size; no record takes the size from info and deletes any
        // stale file. Example: stored offset 5000 with the file present gives a later Range of
        // bytes=5000-.
        long downloadLocation = 0,size = 0;
        FileInfo fileInfo = dbHolder.getFileInfo(info.getUniqueId());
        if (fileInfo != null) {
            downloadLocation = fileInfo.getDownloadLocation();
            size = fileInfo.getSize();
            if (downloadLocation == 0) {
                if (info.getFile().exists()) {
                    info.getFile().delete();
                }
            } else if (!info.getFile().exists()) {
                // 数据库中有记录但文件已不存在，从头开始下载
                LogUtils.i(TAG , "file = " + info.getFile());
                dbHolder.deleteFileInfo(info.getUniqueId());
                downloadLocation = 0;
                size = 0;
            }
        } else {
            size = info.getSize();
            if (info.getFile().exists()) {
                info.getFile().delete();
            }
        }
        mFileInfo.setSize(size);
        mFileInfo.setDownloadLocation(downloadLocation);
        LogUtils.i(TAG , "构造函数() -> 初始化完毕  mFileInfo=" + mFileInfo);
    }

    @Override
    public void run() {
        download();
    }

    public void pause() {
        isPause = true;
    }

    public boolean isPause() {
        return isPause;
    }

    public int getStatus() {
        if (null != mFileInfo) {
            return mFileInfo.getDownloadStatus();
        }
        // 失败
        return 47;
    }


    public void setFileStatus(int fileStatus) {
        mFileInfo.setDownloadStatus(fileStatus);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    public DownloadInfo getDownLoadInfo() {
        return info;
    }

    public FileInfo getFileInfo() {
        return mFileInfo;
    }


    private void download() {
        // 准备下载
        this.mFileInfo.setDownloadStatus(43);
        LogUtils.i(
                TAG,
                "准备开始下载");
        // This single intent is reused for every later broadcast; its extra, keyed by the info id
        // as a string, carries mFileInfo.
        Intent intent = new Intent();
        intent.setAction(this.info.getAction());
        intent.putExtra(Long.toString(this.info.getId()),
                this.mFileInfo);
        this.context.sendBroadcast(intent);
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        RandomAccessFile raFile = null;
        try {
            String httpUrl = this.info.getUrl();
            // Fallback target is a file named after the package under the external storage
            // directory.
            if (this.info.getFile() == null) {
                Log.i(TAG, "info.getFile() is null");
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jx/market" + File.separator + this.info.getPackageName() + ".apk";
                this.info.setFile(new File(filePath));
            }
            if (!this.info.getFile().exists()) {
                Log.i(TAG, "info createNewFile()");
                this.info.getFile().createNewFile();
            }
            // "rwd" mode makes each write of file content reach storage synchronously, so the
            // saved offset does not run ahead of the data on disk.
            raFile = new RandomAccessFile(info.getFile(), "rwd");
            URL url = new URL(httpUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setReadTimeout(60000);
            // 从已下载的位置继续下载
            connection.setRequestProperty("Range", "bytes=" + mFileInfo.getDownloadLocation() + "-");
            connection.connect();
            // Any other success code, such as 206 for a honoured Range, keeps the stored offset;
            // an error code makes getInputStream throw, which ends in the failure branch.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 服务器忽略了 Range，返回完整文件，从头写起
                mFileInfo.setDownloadLocation(0);
            }
            inputStream = connection.getInputStream();
            byte[] b = new byte[8192];
            int len = -1;
            // Seek only after the response code is known, because a 200 has just reset the offset
            // to 0.
            raFile.seek(mFileInfo.getDownloadLocation());
            long startTime = SystemClock.uptimeMillis();

            while ((len = inputStream.read(b)) != -1) {
                // The pause check runs after a read but before its write, so that chunk is dropped
                // and the offset still marks the last byte written; a resume requests it again.
                // The flag is cleared so the task can be run again, and the finally block still
                // runs after this return.
                if (isPause) {
                    LogUtils.i(TAG, "下载过程 设置了 暂停");
                    // 暂停
                    mFileInfo.setDownloadStatus(45);
                    setLoadingOfTasks(false);
                    isPause = false;
                    dbHolder.saveFile(mFileInfo);
                    context.sendBroadcast(intent);
                    connection.disconnect();
                    raFile.close();
                    inputStream.close();
                    return;
                }
                raFile.write(b, 0, len);
                // Offset advances by exactly the bytes written, e.g. 5000 plus a full 8192-byte
                // chunk gives 13192.
                long location = mFileInfo.getDownloadLocation();
                mFileInfo.setDownloadLocation(location + len);
                // 下载中
                mFileInfo.setDownloadStatus(44);
                // Saves and broadcasts at most once per 1000 ms of uptime; with chunks arriving
                // every 100 ms, roughly every tenth chunk triggers one.
                if (SystemClock.uptimeMillis() - startTime >= 1000) {
                    startTime = SystemClock.uptimeMillis();
                    setLoadingOfTasks(true);
                    dbHolder.saveFile(mFileInfo);
                    context.sendBroadcast(intent);
                }
            }
            // 下载完成
            mFileInfo.setDownloadStatus(46);
            setLoadingOfTasks(false);
            dbHolder.saveFile(mFileInfo);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            LogUtils.e(TAG, "下载过程发生失败");
            // 失败
            mFileInfo.setDownloadStatus(47);
            setLoadingOfTasks(false);
            dbHolder.saveFile(mFileInfo);
            context.sendBroadcast(intent);
            e.printStackTrace();
        } finally {
            // Clears the loading flag on every exit path, including the pause return.
            setLoadingOfTasks(false);
            try {
                if (raFile != null) {
                    raFile.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // Installation is posted to the main looper only for the completed status and only
                // after the file and stream are closed.
                if (mFileInfo.getDownloadStatus() == 46) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InstallUtils.installApk(context, new File(mFileInfo.getFilePath()), mFileInfo.getFileMD5(), mFileInfo.getAppName());
                        }
                    });
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "finally 块  关闭文件过程中 发生异常");
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes one GET and, only on a 302, returns the Location header; on any other code or any
     * exception the input URL comes back unchanged.
     */
    private String getRedirectionUrl(String httpUrl) {
        try {
            URL url = new URL(httpUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) { // 302 表示下载地址被重定向
                httpUrl = conn.getHeaderField("Location");
                LogUtils.i(TAG, " 下载地址重定向为 = " + httpUrl);
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpUrl;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public  void   setLoadingOfTasks(boolean isLoading){
        // Linear scan over the registry keys, stopping at the first key equal to this task's id;
        // with no match nothing changes.
        for (String key : DownloadService.mTasks.keySet()) {
            if(mFileInfo.getId().equals(key)){
                DownloadService.mTasks.get(key).setIsLoading(isLoading);
                break;
            }

        }
    }
}
