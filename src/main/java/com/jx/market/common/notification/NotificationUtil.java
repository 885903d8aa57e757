/*
 * Builds and posts the one notice, using the icon, title and text fixed at construction. Each
 * notifyed() call registers the channel first on Android 8.0 and later. Repeating that for an
 * existing channel only updates its name. It then posts under the fixed NOTIFICATION_ID.
 * setAutoCancel removes the notice when it is tapped.
 */
package com.jx.market.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts the market's notice (e.g. "N apps can be updated"). Tapping it opens the market. A new
 * notice replaces the previous one.
 */
public class NotificationUtil {

    private static final String CHANNEL_ID = "market_notice";
    /**
     * Because this id is fixed, each post replaces the one before instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1001;

    private final Context mContext;
    private final int mSmallIcon;
    private final String mTitle;
    private final String mText;

    public NotificationUtil(Context context, int smallIcon, String title, String text) {
        // The application context, so the object does not keep an activity alive.
        mContext = context.getApplicationContext();
        mSmallIcon = smallIcon;
        mTitle = title;
        mText = text;
    }

    public void notifyed() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the service nothing is posted and no error is raised.
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after the app (the title of its notices).
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mTitle,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(mSmallIcon)
                .setContentTitle(mTitle)
                .setContentText(mText)
                .setAutoCancel(true);
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // getLaunchIntentForPackage returns null when the app has no launcher activity; the notice
        // is then posted without a tap action.
        if (launch != null) {
            // FLAG_IMMUTABLE exists from API 23; from Android 12 a PendingIntent must state its
            // mutability, and 0 is used only on the older releases.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, launch, flags));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
