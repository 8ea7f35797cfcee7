/*
 * Schedules and cancels retention reminder alarms through a singleton that must be set up with
 * init before getInstance. Each configured day gets one alarm with id baseId plus that day, firing
 * that many days from now. Each alarm carries a randomly chosen configured message and is handled
 * by ReminderNotificationHandler.
 */
package com.oblalio.colorfy.reminders;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.oblalio.colorfy.RemoteConfig;
import com.oblalio.colorfy.notification.AlarmScheduler;

import java.util.Random;

public class ReminderScheduler {

    private static ReminderScheduler instance = null;
    private static int baseId = 1234;

    private Context context;

    private ReminderScheduler(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        synchronized (ReminderScheduler.class) {
            if (instance == null) {
                instance = new ReminderScheduler(context);
            }
        }
    }

    public static ReminderScheduler getInstance() {
        synchronized (ReminderScheduler.class) {
            if (instance == null) {
                throw new IllegalStateException("Call init() first");
            }
            return instance;
        }
    }

    public void scheduleReminders() {
        String[] messages = RemoteConfig.get().getRetentionNotificationMessages();
        int[] days = RemoteConfig.get().getRetentionNotificationDays();

        // For example, days {1, 3, 7} give ids 1235, 1237 and 1241, and two equal days share one
        // id. The message array must be non-empty, since Random.nextInt(0) throws.
        for (int day : days) {
            long triggerAt = System.currentTimeMillis() + (DateUtils.DAY_IN_MILLIS * day);
            Bundle params = new Bundle();
            params.putString("message", messages[new Random().nextInt(messages.length)]);
            params.putInt("day", day);
            AlarmScheduler.schedule(context, baseId + day, params, triggerAt, new ReminderNotificationHandler());
        }
    }

    /**
     * Clears all of the app's shown notifications, then cancels alarms by id using the current day
     * list. That list must match the one used when scheduling, because the ids derive from it.
     */
    public void cancelReminders() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        for (int day : RemoteConfig.get().getRetentionNotificationDays()) {
            AlarmScheduler.cancel(context, baseId + day);
            notificationManager.cancel(baseId + day);
        }
    }

}
