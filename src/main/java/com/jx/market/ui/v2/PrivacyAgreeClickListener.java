package com.jx.market.ui.v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.util.Utils;

/**
 * Stores privacy consent, then runs the same upgrade check and showLibaoDialog that onCreate runs.
 */
class PrivacyAgreeClickListener implements View.OnClickListener {
    final MainActivity activity;

    PrivacyAgreeClickListener(MainActivity act) {
        activity = act;
    }

    public void onClick(View v) {
        SharedPreferences.Editor editor = activity.mSharedPrefs.edit();
        // apply() writes asynchronously; the value 1 marks consent.
        editor.putInt("main.user_privacy_main", 1);
        editor.apply();

        if (Utils.isNeedCheckUpgrade(activity.getApplicationContext())) {
            activity.sendBroadcast(new Intent("com.jx.market.broadcast.check.upgrade"));
            activity.mSession.setUpdataCheckTime(System.currentTimeMillis());
            MarketAPI.checkUpgrade(activity.getApplicationContext(), activity);
        }
        // 1 matches MainActivity's first page index.
        activity.showLibaoDialog(1);
    }
}
