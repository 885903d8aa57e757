/*
 * Stand-in for the ad host app (package com.congren.littlevideo, service action
 * "com.congren.littlevideo.aidl") that com.belranex.adsdk.ADSDK binds to. Not part of the app.
 * For each ad slot code it answers one ad whose image is served by the stub market server under
 * /files/ad/<code>.png.
 */
package adapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.congren.littlevideo.ADCallback;
import com.congren.littlevideo.ADController;

import org.json.JSONException;
import org.json.JSONObject;

public class AdAppService extends Service {

    static final String IMAGE_URL = "http://market.example:7700/files/ad/";

    private final ADController.Stub mBinder = new ADController.Stub() {
        @Override
        public void getInfoByCode(String code, String pkg, ADCallback cb) throws RemoteException {
            if (cb == null) {
                return;
            }
            cb.onInfoChanged(adFor(code));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The ad of a slot code, as the JSON ADSDK parses: {"id", "img_main", "title"}.
     */
    static String adFor(String code) {
        try {
            JSONObject ad = new JSONObject();
            ad.put("id", code);
            ad.put("img_main", IMAGE_URL + code + ".png");
            ad.put("title", "Ad " + code);
            return ad.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
