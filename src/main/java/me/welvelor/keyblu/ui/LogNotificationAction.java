/*
 * Posts and removes a single notification under id 1. showNotification builds one that opens
 * LogActivity when tapped and that the user cannot swipe away, and clear cancels that same id.
 */
package me.welvelor.keyblu.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.LogActivity;

public class LogNotificationAction {


    public static void showNotification(Context context){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With request code 0 and no flags, repeated calls for the same intent get a PendingIntent
        // matching the existing one.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context,0,new Intent(context, LogActivity.class),0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Log日志加载中")
                .setSmallIcon(R.drawable.ic_bug_report_black_24dp)
                .setContentIntent(mPendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.appicon))
                .setAutoCancel(false);
        Notification notification = builder.build();
        // Assigning replaces any flags the builder set, leaving only FLAG_NO_CLEAR.
        notification.flags = Notification.FLAG_NO_CLEAR;// 设置常驻 Flag
        // Both methods use id 1, so clear removes exactly what this posts, and a second post
        // replaces the first.
        mNotificationManager.notify(1, notification);
    }

    public static void clear(Context context){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }


}
