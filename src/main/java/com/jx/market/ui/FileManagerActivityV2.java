package com.jx.market.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.FileManagerAdapter;
import com.jx.market.common.widget.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The downloaded APK files in <external storage>/jx/market, newest first. Each row shows the app's
 * icon, name and file size, and a status: "downloaded" (tap installs the file), "installed" (tap
 * opens the app) or, while the same package is downloading, the download's progress.
 */
public class FileManagerActivityV2 extends BaseActivity {
    /** FileManagerAdapter's status for a file that is downloaded but not installed. */
    private static final int STATUS_DOWNLOADED = 9;

    private FileManagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.file_manager_title);

        ListView listView = (ListView) findViewById(R.id.list_files);
        mAdapter = new FileManagerAdapter(this, loadApkFiles(), R.layout.item_file_manager,
                new String[] {"icon", "name", "size", "download_url"},
                new int[] {R.id.ige_icon, R.id.txt_name, R.id.txt_size, R.id.txt_status});
        // Lets the adapter follow installs and running downloads through the session.
        mAdapter.setProductList();
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.txt_tip));

        knobEventEncoder.setScrollView(listView);
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An install started from a row finishes outside this screen; rebinding shows it.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSession.deleteObserver(mAdapter);
    }

    private ArrayList<HashMap<String, Object>> loadApkFiles() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "jx" + File.separator + "market");
        File[] files = dir.listFiles();
        if (files == null) {
            return list;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        PackageManager pm = getPackageManager();
        for (File file : files) {
            String fileName = file.getName();
            if (!file.isFile() || !fileName.endsWith(".apk")) {
                continue;
            }
            String path = file.getAbsolutePath();
            // Downloads are saved as <package name>.apk; the archive itself is asked first.
            String packageName = fileName.substring(0, fileName.length() - ".apk".length());
            String name = packageName;
            HashMap<String, Object> item = new HashMap<>();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info != null) {
                packageName = info.packageName;
                ApplicationInfo appInfo = info.applicationInfo;
                if (appInfo != null) {
                    appInfo.sourceDir = path;
                    appInfo.publicSourceDir = path;
                    name = appInfo.loadLabel(pm).toString();
                    item.put("icon", appInfo.loadIcon(pm));
                }
            }
            item.put("name", name);
            item.put("size", Formatter.formatFileSize(this, file.length()));
            item.put("packagename", packageName);
            item.put("download_url", STATUS_DOWNLOADED);
            // The adapter installs from "info" when the session has no download for the package.
            item.put("info", path);
            list.add(item);
        }
        return list;
    }
}
