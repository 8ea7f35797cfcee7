/*
 * Turns a reminder alarm's bundle into a notification that shows its "message" string and carries
 * the whole bundle. getReceiverKey returns the fixed key that identifies this provider.
 */
package com.oblalio.colorfy.reminders;

import android.content.Context;
import android.os.Bundle;

import com.oblalio.colorfy.notification.AppNotification;
import com.oblalio.colorfy.notification.NotificationProvider;

public class ReminderNotificationHandler implements NotificationProvider {

    @Override
    public String getReceiverKey() {
        return "NotificationHandler";
    }

    @Override
    public AppNotification createNotification(Context context, Bundle bundle) {
        String message = bundle.getString("message");
        return new AppNotification(context, 0, message, bundle);
    }

}
