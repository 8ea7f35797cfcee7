/*
 * Builds a notification that opens MainActivity through a launcher intent carrying the given
 * extras, and posts it under a numeric id. The NotificationManager is fetched once and kept in a
 * static field shared by all instances. The notification is built in the constructor and is only
 * posted when show is called.
 */
package com.oblalio.colorfy.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.oblalio.colorfy.MainActivity;
import com.colorfy.app.R;

public class AppNotification {

    //
    // Members
    //
    private static NotificationManager notificationManager;
    private Notification notification;
    private int notificationId;

    //
    // Constructors
    //
    public AppNotification(Context context, String tag, Bundle notificationExtras) {
        // The id is the tag's hash, so the same tag always yields the same id and a new
        // notification with that tag replaces the one shown; distinct tags can still share a hash.
        this(context, tag.hashCode(), tag, notificationExtras);
    }

    public AppNotification(Context context, int notificationId, String tag, Bundle notificationExtras) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent launchIntent = createLaunchIntent(context, notificationExtras);
        // Using the notification id as the request code keeps the launch intents of different ids
        // apart.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent, 0);

        int iconResId = getIconResource();
        this.notificationId = notificationId;

        // The app's label is the title and the tag is the body text; auto-cancel removes the
        // notification once it is tapped.
        this.notification = new NotificationCompat.Builder(context)
                .setSmallIcon(iconResId)
                .setColor(Color.parseColor("#f0652f"))
                .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                .setContentText(tag)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setGroup("NotificationGroup")
                .build();
    }

    public void show() {
        notificationManager.notify(this.notificationId, this.notification);
    }

    //
    // Internal
    //
    private int getIconResource() {

        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isLollipop ? R.drawable.notification_icon_new : R.drawable.notification_icon;
    }

    private static Intent createLaunchIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }
}
