/*
 * Builds a notification from alarm extras and names the key that routes alarms to it.
 */
package com.oblalio.colorfy.notification;

import android.content.Context;
import android.os.Bundle;

public interface NotificationProvider {
    AppNotification createNotification(Context context, Bundle extras);
    String getReceiverKey();
}
