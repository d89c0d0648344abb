package com.Mivolin.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Mivolin.App;

/**
 * Gets the delete intent of the message summary notification (MivoLinNotificationManager.getDeleteIntent):
 * once the user dismisses it, the next messages start a new count and list.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG_LOG = "NotificationBroadcastReceiver ";

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("imsmarthome_notification_cancelled".equals(intent.getAction())) {
			App.addLog(TAG_LOG + "onReceive() notification cancelled");
			MivoLinNotificationManager manager = MivoLinNotificationManager.getInstance(context);
			manager.setMessagesCount(0);
			manager.clearNotifications();
		}
	}
}
