/*
 * Sets and clears one-shot wake-up alarms that broadcast an intent with a fixed action, carrying
 * the caller's extras and the provider's receiver key. The notification id serves as the
 * PendingIntent request code, which ties a cancel to its schedule.
 */
package com.oblalio.colorfy.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmScheduler {

    public static void schedule(Context context, int notificationId, Bundle extras, long fireTime, NotificationProvider provider) {
        Intent intent = createIntent(provider.getReceiverKey(), extras);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // fireTime is in wall-clock milliseconds; RTC_WAKEUP wakes the device when that time is
        // reached.
        alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
    }

    public static void cancel(Context context, int notificationId) {
        // Extras are left out because PendingIntent matching ignores them; the same action and
        // request code are enough to find the scheduled alarm.
        Intent intent = createIntent(null, null);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private static Intent createIntent(String key, Bundle extras) {
        Intent intent = new Intent("com.oblalio.colorfy.notAct");

        if (extras != null) {
            intent.putExtras(extras);
        }
        if (key != null){
            intent.putExtra("NotRec",key);
        }

        return intent;
    }
}
