/*
 * Builds and shows a custom-layout notification for the app, wrapping a Context so that system
 * services, the package name and resources come from it. sendNotification creates two broadcast
 * PendingIntents aimed at NotificationBroadcastReceiver, one for a tap and one for dismissal, then
 * picks a builder by API level: on Android O and later it registers the channel first and uses the
 * channel-bound builder, and below that the compat builder. Both builders fill the same
 * RemoteViews layout with logo, title, body and the current HH:mm time. Every notification is
 * posted under id 1, so a new one replaces the previous one and cancelNotification removes it.
 */
package com.smart.android.smartcolor.modules;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.TimeUtils;
import com.smart.android.smartcolor.R;
import com.smart.android.smartcolor.base.NotificationBroadcastReceiver;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PushNotification extends ContextWrapper {
    /**
     * Passed both to the channel and to the O-and-later builder; on those versions the two must
     * match for the notification to be shown.
     */
    public static final String id = "channel_8";

    public static final String name = "channel_name_8";


    /**
     * Stays null until getManager first fetches and caches it, so read it through that method.
     */
    private NotificationManager manager;

    public PushNotification(Context context){
        super(context);
    }

    /**
     * Needs API 26 and is called only inside the SDK_INT check in sendNotification; re-creating an
     * existing channel id does not change its importance, so a different importance needs a new
     * id.
     */
    public void createNotificationChannel() {
        //通道 id，通道名用于区分
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        channel.enableVibration(true);
        getManager().createNotificationChannel(channel);
    }

    public NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }



    /**
     * The layout is set only as the expanded view, so the collapsed form uses the system default;
     * setAutoCancel removes the notification when it is tapped.
     */
    public Notification.Builder getChannelNotification(String title, String body, PendingIntent clickpendingIntent, PendingIntent deletependingIntent) {
        RemoteViews notifyRemoteViews = new RemoteViews(getPackageName(), R.layout.top_notification);
        notifyRemoteViews.setImageViewResource(R.id.notify_logo, R.mipmap.ic_launcher);
        notifyRemoteViews.setTextViewText(R.id.notify_title, title);
        notifyRemoteViews.setTextViewText(R.id.notify_content, body);
        // The time is captured when the builder is made, e.g. a build at 14:05 shows "14:05", and
        // it is not refreshed afterwards.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        notifyRemoteViews.setTextViewText(R.id.notify_time, TimeUtils.millis2String(System.currentTimeMillis(), simpleDateFormat));
        return new Notification.Builder(getApplicationContext(), id)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(clickpendingIntent)
                .setDeleteIntent(deletependingIntent)
                .setTicker(title)
                .setCustomBigContentView(notifyRemoteViews);
    }



    /**
     * Below O there are no channels, so the compat builder is created without a channel id.
     */
    public NotificationCompat.Builder getNotification_25(String title, String body, PendingIntent clickpendingIntent, PendingIntent deletependingIntent) {
        RemoteViews notifyRemoteViews = new RemoteViews(getPackageName(), R.layout.top_notification);
        notifyRemoteViews.setImageViewResource(R.id.notify_logo, R.mipmap.ic_launcher);
        notifyRemoteViews.setTextViewText(R.id.notify_title, title);
        notifyRemoteViews.setTextViewText(R.id.notify_content, body);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        notifyRemoteViews.setTextViewText(R.id.notify_time, TimeUtils.millis2String(System.currentTimeMillis(), simpleDateFormat));
        return new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(clickpendingIntent)
                .setDeleteIntent(deletependingIntent)
                .setTicker(title)
                .setCustomBigContentView(notifyRemoteViews);
    }

    public void sendNotification(String title, String body, String type) {
        Intent clickIntent = new Intent(this, NotificationBroadcastReceiver.class);
        clickIntent.setAction(type);
        //传值
        clickIntent.putExtra("type", 1);
        // Both PendingIntents use request code 0 with FLAG_ONE_SHOT and stay distinct only because
        // their actions differ; a type equal to "notification_cancelled" would make them match.
        // The int extra "type" is 1 for a tap and 0 for a dismissal.
        PendingIntent clickpendingIntent = PendingIntent.getBroadcast(this, 0, clickIntent, PendingIntent.FLAG_ONE_SHOT);
        Intent deleteIntent = new Intent(this, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("notification_cancelled");
        deleteIntent.putExtra("type", 0);
        PendingIntent deletependingIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            notification = getChannelNotification(title, body, clickpendingIntent, deletependingIntent).build();
        } else {
            notification = getNotification_25(title, body, clickpendingIntent, deletependingIntent).build();
        }
        // The fixed id 1 means each call replaces the notification shown before instead of adding
        // another.
        getManager().notify(1, notification);
    }

    public void cancelNotification(){
        getManager().cancel(1);
    }
}
