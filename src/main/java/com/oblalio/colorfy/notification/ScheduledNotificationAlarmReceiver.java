/*
 * Handles the alarm broadcast by checking its receiver key against the reminder handler's key. On
 * a match, it builds and shows that handler's notification from the intent's extras, and any other
 * key is ignored.
 */
package com.oblalio.colorfy.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblalio.colorfy.reminders.ReminderNotificationHandler;

public class ScheduledNotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String receiverKey = intent.getStringExtra("NotRec");
        NotificationProvider provider = new ReminderNotificationHandler();
        if (provider.getReceiverKey().equals(receiverKey)) {
            AppNotification notification = provider.createNotification(context, intent.getExtras());

            // A provider may decline by returning null.
            if (notification != null) {
                notification.show();
            }
        }

    }
}
