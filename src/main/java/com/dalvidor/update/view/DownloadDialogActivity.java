/*
 * Shows a download-progress dialog that moves its bar on local broadcasts and, where traffic
 * counters are supported, shows a receive speed. onCreate picks a layout, registers the progress
 * receiver and may start a timer. The timer task runs on the timer thread, works out bytes per
 * second and posts the text to the main-thread handler, which writes it to the speed view. A
 * percent of 100 or more closes the dialog, and onDestroy then cancels the timer and unregisters
 * the receiver.
 */
package com.dalvidor.update.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jx.updatelibrary.R;
import com.dalvidor.update.UpdateHelper;
import com.dalvidor.update.util.UpdateSP;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadDialogActivity extends Activity {
    private Context mContext;

    private ProgressBar pgBar;
    private TextView tvPg;
    private TextView tvSp;

    private long lastTotalRxBytes = 0;//上次更新的总接受的字节数
    private long lastTimeStamp = 0;//上次更新的时间戳
    private Timer timer;
    private BroadcastReceiver progressReceiver;
    public static double bytesPerMb = 1024 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;

        // A positive layout id stored in UpdateSP replaces the bundled layout, but the views are
        // still looked up by the bundled ids below.
        int layoutId = UpdateSP.getDialogDownloadLayout();
        if (layoutId > 0) {
            setContentView(layoutId);
        } else {
            setContentView(R.layout.jjdxm_download_dialog);
        }

        pgBar = findViewById(R.id.jjdxm_update_progress_bar);
        tvPg = findViewById(R.id.jjdxm_update_progress_text);
        tvSp = findViewById(R.id.jjdxm_update_speed_text);

        broadcast();

        // This reading is the baseline for the first speed sample; -1 means counters are
        // unsupported, so the speed text is hidden and no timer is created.
        lastTotalRxBytes = getTotalRxBytes();
        if (lastTotalRxBytes != -1) {
            tvSp.setVisibility(View.VISIBLE);
            lastTimeStamp = System.currentTimeMillis();
            timer = new Timer();
            // The first sample comes 1000 ms after start, then one every 2000 ms.
            timer.schedule(task, 1000, 2000); // 延时1000ms后执行，2000ms执行一次
        } else {
            tvSp.setVisibility(View.GONE);
        }
    }

    private void updateProgress(long pg) {
        if (tvPg != null) {
            tvPg.setText(pg + "%");
            pgBar.setProgress((int) pg);
        }

        // Finishing here leads to onDestroy, which stops the timer and the receiver.
        if (pg >= 100) {
            finish();
        }
    }

    private void updateNetSpeed(String speedText) {
        if (tvSp != null) {
            tvSp.setText(speedText);
        }
    }

    /**
     * Created on the main thread with the activity, so messages posted from the timer thread are
     * handled on the UI thread; what 100 carries speed text.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && msg.what == 100) {
                updateNetSpeed((String) msg.obj);
            }
        }
    };

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            showNetSpeed(); // 需要定时执行的代码
        }
    };

    private void showNetSpeed() {
        long nowTotalRxBytes = getTotalRxBytes();
        long nowTimeStamp = System.currentTimeMillis();

        // Bytes per second is the byte delta times 1000 over the elapsed ms, e.g. 3145728 bytes in
        // 2000 ms gives 1572864, shown as 1.5MB/S.
        long speed = ((nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp));// 毫秒转换

        lastTimeStamp = nowTimeStamp;
        lastTotalRxBytes = nowTotalRxBytes;

        Message msg = mHandler.obtainMessage();
        msg.what = 100;
        msg.obj = sizeFormatNum2String(speed);
        mHandler.sendMessage(msg);// 更新界面
    }

    /**
     * 返回带单位的速度format
     */
    public static String sizeFormatNum2String(long size) {
        DecimalFormat df;
        String fileSizeString = "";
        // The bounds are strict, so exactly 1024 prints 1024B/S while 2048 prints 2.0KB/S.
        if (size > 1024 * 1024) {
            df = new DecimalFormat("###.0");
            fileSizeString = df.format((double) size / bytesPerMb) + "MB/S";
        } else if (size > 1024) {
            df = new DecimalFormat("###.0");
            fileSizeString = df.format((double) size / 1024) + "KB/S";
        } else {
            fileSizeString = size + "B/S";
        }
        return fileSizeString;
    }

    /**
     * 获取总接收字节数，不支持时返回-1
     */
    private long getTotalRxBytes() {
        // Support is checked with this app's uid counter, but the value returned is the
        // device-wide total.
        return TrafficStats.getUidRxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? -1 : (TrafficStats.getTotalRxBytes());
    }

    private void broadcast() {
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);  //获取此上下文的LocalBroadcastManager实例
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.jx.update.downloadBroadcast");
        mLocalBroadcastManager.registerReceiver(progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The percent arrives in the "type" extra and defaults to 0 when absent.
                long percent = intent.getLongExtra("type", 0);
                long total = intent.getLongExtra("total", 0);
                updateProgress(percent);
            }
        }, mIntentFilter);
    }

    @Override
    protected void onDestroy() {
        // The speed timer and the progress receiver live as long as the dialog.
        if (timer != null) {
            timer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only for a forced update: the dialog closes and the force listener,
        // if set, is told of the cancel; otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && UpdateSP.isForced()) {
            this.finish();
            if (UpdateHelper.getInstance().getForceListener() != null)
                UpdateHelper.getInstance().getForceListener().onUserCancel(UpdateSP.isForced());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
