/*
 * Exposes a bound IAppShare binder whose one call reads an id stored in a jx folder on external
 * storage and returns it after StringUtils.decode. The service keeps no state besides the stub,
 * and onBind hands that same stub to each client.
 */
package com.jx.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.jx.market.IAppShare;
import com.jx.market.common.util.FileUtil;
import com.jx.market.common.util.StringUtils;
import com.jx.market.common.util.ZyLog;

import java.io.File;

public class AppShareService extends Service {
    IAppShare.Stub mStub = new IAppShare.Stub() {
        @Override
        public String getMarketUserId() {
            // Returns null if the folder is missing and cannot be created, so callers must handle
            // null.
            File jxDir = new File(Environment.getExternalStorageDirectory().getPath(),"jx");
            if (!jxDir.isDirectory()){
                if (!jxDir.mkdirs())
                    return null;
            }

            String uuid = FileUtil.readString(jxDir.getPath()+"/uuid.dat", "utf-8");
            // An empty or null read skips decode and is returned as read.
            if (!TextUtils.isEmpty(uuid)){
                return StringUtils.decode(uuid);
            }
            return uuid;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ZyLog.d("jx", "AppShareService onCreate ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }
}
