package com.jaldedor.rcomobile.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Does what Notification.setLatestEventInfo did: Android took that method out of its API in
 * level 23, so the callers hand the notification here with the same arguments.
 */
public class LatestEventInfo {

	public static void set(Notification notification, Context context, CharSequence contentTitle,
			CharSequence contentText, PendingIntent contentIntent) {
		notification.contentIntent = contentIntent;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
	}
}
